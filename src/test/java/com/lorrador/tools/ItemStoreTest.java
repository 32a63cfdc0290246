/*
 * Drives ItemStore the way the game's scripts do. It checks what the store sends to Unity through
 * UnitySendMessage and what it logs under the tag ItemStore. Each test first launches the game,
 * which sets UnityPlayer.currentActivity, and clears the log. Tests that want a billing service
 * register BillingServiceStandIn through StartExample.playStore before opening the store; the rest
 * leave nothing to bind. Purchase answers are replayed into the activity's onActivityResult with
 * the buy screen's saved intent.
 */
package com.lorrador.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.ixberen.horseworld.ranch.gp.StartExample;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {
	private Activity activity;

	@Before
	public void launchGame() throws Exception {
		// Launching sets UnityPlayer.currentActivity, which openStore hands to ItemStore; clearing
		// drops the launch's log lines.
		activity = StartExample.launch().get();
		ShadowLog.clear();
	}

	@After
	public void removeUnpackedFiles() {
		StartExample.removeUnpackedFiles();
	}

	private ItemStore openStore() {
		ItemStore store = new ItemStore(UnityPlayer.currentActivity, "Store");
		// Idling the main looper delivers the bind's connection callback before any store call is
		// made, so playStore must come before this.
		shadowOf(Looper.getMainLooper()).idle();
		store.setPublicKey("none");
		return store;
	}

	/**
	 * Keeps only UnitySendMessage lines and strips that prefix, leaving forms such as
	 * "Store.OnBillingSupported true".
	 */
	private static List<String> sentToUnity() {
		List<String> messages = new ArrayList<String>();
		for (String message : StartExample.logged("Unity"))
			if (message.startsWith("UnitySendMessage "))
				messages.add(message.substring("UnitySendMessage ".length()));
		return messages;
	}

	/**
	 * True only when exactly this whole message was logged.
	 */
	private static boolean logged(String message) {
		return StartExample.logged("ItemStore").contains(message);
	}

	@Test
	public void billingSupportIsSent() {
		StartExample.playStore("gold");
		openStore().checkBillingSupport();
		assertEquals(List.of("Store.OnBillingSupported true"), sentToUnity());
	}

	@Test
	public void eachSkuTheStoreSellsIsValidated() {
		StartExample.playStore("gold", "gems");
		openStore().validateProducts("gold;silver;gems");
		assertEquals(List.of("Store.OnProductValidated gold", "Store.OnProductValidated gems"), sentToUnity());
	}

	@Test
	public void restoreSendsNoUnpaidOrUnverifiedItem() {
		BillingServiceStandIn billing = StartExample.playStore("gold");
		ItemStore store = openStore();
		// Nothing is owned yet, so restore only logs.
		store.restorePurchasedItems();
		assertTrue(logged("no SKUs to restore"));

		// Purchase state 0 is PURCHASED, but the signature fails verification, so the item is
		// logged as a mismatch and never sent.
		billing.addOwnedItem("gold", "{\"productId\":\"gold\",\"purchaseState\":0}", "c2lnbmF0dXJl");
		store.restorePurchasedItems();
		assertTrue(logged("purchase signature mismatch for gold"));
		assertEquals(List.of(), sentToUnity());
	}

	@Test
	public void purchaseAnswerComesBackThroughTheActivity() {
		StartExample.playStore("gold");
		openStore().purchaseItem("gold", "payload");
		ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(104213, buyScreen.requestCode);

		// The saved intent holds RESPONSE_CODE 1, RESULT_USER_CANCELED, with no purchase data,
		// which is reported as CANCELED with invalidSKU.
		Intent answer = shadowOf(((RoboIntentSender) buyScreen.intentSender).getPendingIntent()).getSavedIntent();
		shadowOf(activity).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_CANCELED, answer);
		assertEquals(List.of("Store.OnPurchaseStateChanged CANCELED;invalidSKU"), sentToUnity());
	}

	@Test
	public void otherRequestCodesGoToTheParent() {
		openStore();
		// A request code other than the store's must pass on without sending anything, even with
		// RESPONSE_CODE 0.
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		assertEquals(List.of(), sentToUnity());
	}

	@Test
	public void purchaseFailingVerificationIsCanceled() {
		openStore();
		// Built by hand, with no service bound: RESULT_OK and a PURCHASED state, but a signature
		// that fails, so the purchase reads as canceled.
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\",\"purchaseState\":0}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(104213, Activity.RESULT_OK, answer);
		assertEquals(List.of("Store.OnPurchaseStateChanged CANCELED;invalidSKU"), sentToUnity());
	}

	@Test
	public void unsoldSkuStartsNoBuyScreen() {
		StartExample.playStore("gold");
		openStore().purchaseItem("silver", "payload");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(logged("ResponseCode: RESULT_ITEM_UNAVAILABLE"));
	}

	@Test
	public void withoutServiceOnlyUnsupportedIsSent() {
		// Without playStore nothing is bound, so only the support check sends anything, and it
		// sends false.
		ItemStore store = openStore();
		store.checkBillingSupport();
		store.validateProducts("gold");
		store.restorePurchasedItems();
		store.purchaseItem("gold", "payload");
		assertEquals(List.of("Store.OnBillingSupported false"), sentToUnity());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void storeBindsBillingAndUnbindsOnDestroy() {
		StartExample.playStore("gold");
		ItemStore store = openStore();
		// Opening the store binds one connection, and onDestroy unbinds it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		store.onDestroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void unknownCodesReadAsErrorAndCanceled() {
		// Ordinals map directly: 8 is the last ResponseCode and 2 the last PurchaseState, and
		// anything past either end, -1 included, falls back.
		assertEquals(Consts.ResponseCode.RESULT_ITEM_NOT_OWNED, Consts.ResponseCode.valueOf(8));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(9));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(-1));
		assertEquals(Consts.PurchaseState.REFUNDED, Consts.PurchaseState.valueOf(2));
		assertEquals(Consts.PurchaseState.CANCELED, Consts.PurchaseState.valueOf(3));
	}
}
