package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Play Store's billing service. The Play Store is not rebuilt: this answers from
 * the products of the store's console given to it, and it answers unpaid. Nothing is owned unless
 * a test's own call to addOwnedItem says so, and its buy screen answers RESULT_USER_CANCELED with
 * no purchase data.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context mContext;
	private final List<String> mProducts;
	private final ArrayList<String> mOwnedSkus = new ArrayList<String>();
	private final ArrayList<String> mPurchaseData = new ArrayList<String>();
	private final ArrayList<String> mSignatures = new ArrayList<String>();

	public BillingServiceStandIn(Context context, String... products) {
		mContext = context;
		mProducts = Arrays.asList(products);
	}

	// For tests alone: an item bought earlier, with its purchase data and signature
	public void addOwnedItem(String sku, String purchaseData, String signature) {
		mOwnedSkus.add(sku);
		mPurchaseData.add(purchaseData);
		mSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// 0 is RESULT_OK, 3 RESULT_BILLING_UNAVAILABLE
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			answer.putInt("RESPONSE_CODE", 5);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mProducts.contains(sku))
				details.add("{\"productId\":" + JSONObject.quote(sku) + "}");
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mProducts.contains(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		// The buy screen is the Play Store's: its intent holds the answer that it gives back
		Intent screenAnswer = new Intent().putExtra("RESPONSE_CODE", 1);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screenAnswer, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// One page holds everything owned, so there is no continuation token
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchaseData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
		return answer;
	}
}
