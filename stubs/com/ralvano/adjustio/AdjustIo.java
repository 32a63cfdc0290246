package com.ralvano.adjustio;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AdjustIo tracking SDK. The tracking service is not rebuilt: each event is only
 * logged under the tag "AdjustIo" with what it was handed.
 */
public class AdjustIo {
	private static final String TAG = "AdjustIo";

	public static void trackEvent(String eventToken, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventToken + " parameters " + parameters);
	}

	public static void trackRevenue(double amountInCents, String eventToken, Map<String, String> parameters) {
		Log.i(TAG, "revenue " + amountInCents + " cents for event " + eventToken + " parameters " + parameters);
	}
}
