/*
 * Extends the superclass activity so that store purchase results reach ItemStore. Each activity
 * result goes first to ItemStore.handleStoreActivityResult, and only the results it declines go on
 * to the superclass.
 */
package com.ixberen.horseworld.ranch.gp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorrador.tools.ItemStore;

public class UnityPlayerNativeActivity extends
		com.upsight.unity.UnityPlayerNativeActivity {
	private static final String TAG = "CustomUnityPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + "," + data);

		// A false return means the request code is not the store's, so the superclass still
		// handles the result.
		if (!ItemStore.handleStoreActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
