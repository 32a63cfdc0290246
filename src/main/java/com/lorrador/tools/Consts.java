package com.lorrador.tools;

/**
 * The In-App Billing version 3 codes. Each ordinal is the number the billing service uses.
 */
public class Consts {

	// The response codes of the billing service's calls and of the purchase screen
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		RESULT_ITEM_ALREADY_OWNED,
		RESULT_ITEM_NOT_OWNED;

		// A code the service does not define reads as RESULT_ERROR
		public static ResponseCode valueOf(int index) {
			return byOrdinal(values(), index, RESULT_ERROR);
		}
	}

	// The purchaseState of a purchase's data
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		// A state the service does not define reads as CANCELED
		public static PurchaseState valueOf(int index) {
			return byOrdinal(values(), index, CANCELED);
		}
	}

	private static <E> E byOrdinal(E[] values, int index, E fallback) {
		return index >= 0 && index < values.length ? values[index] : fallback;
	}
}
