package com.ixberen.horseworld.ranch.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.BillingServiceStandIn;
import com.lorrador.tools.ItemStore;
import com.ralvano.adjustio.unity3d.AdjustIoUnity3DHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the game under Robolectric, the Play Store answers through its
 * stand-in, and the calls that the game's scripts make run. Everything that reaches the engine
 * and the tracking service is printed. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	// The archive's file, under the absolute folder that the engine's activity unpacks into
	public static final File UNPACKED = new File("/data/data/com.ixberen.horseworld.ranch.gp/placeholder/save.txt");

	// Removes it and each folder above it that is left empty, so that the next start is a first one
	public static void removeUnpackedFiles() {
		File file = UNPACKED;
		while (file != null && file.delete())
			file = file.getParentFile();
	}

	// Android's part: the manifest's launcher activity, built through create, start and resume
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launcher).setup();
	}

	// The Play Store's part: its billing service answers ItemStore's bindService
	public static BillingServiceStandIn playStore(String... products) {
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn billing = new BillingServiceStandIn(app, products);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		return billing;
	}

	// What was logged under tag, in order: the stand-ins log what reached them
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<? extends Activity> game = launch();
		Activity activity = game.get();
		System.out.println("unpacked " + UNPACKED + ": " + Files.readString(UNPACKED.toPath()).trim());

		game.pause().resume();
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// The store, as the game's scripts use it
		playStore("gold", "gems");
		ItemStore store = new ItemStore(UnityPlayer.currentActivity, "StoreListener");
		shadowOf(Looper.getMainLooper()).idle();
		// No key is made here for the developer console's: a signed purchase would be refused
		store.setPublicKey("none");
		store.checkBillingSupport();
		store.validateProducts("gold;gems;silver");
		store.restorePurchasedItems();
		store.purchaseItem("gold", "payload");
		ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
		Intent answer = shadowOf(((RoboIntentSender) buyScreen.intentSender).getPendingIntent()).getSavedIntent();
		shadowOf(activity).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_CANCELED, answer);
		store.onDestroy();

		// Tracking, as the game's scripts use it
		AdjustIoUnity3DHelper.addParameter("horse", "mare");
		AdjustIoUnity3DHelper.addParameter("level", "3");
		AdjustIoUnity3DHelper.trackEventWithParameters("start1");
		AdjustIoUnity3DHelper.trackRevenueForEventWithParameters(199, "buy1");
		AdjustIoUnity3DHelper.clearParameters();
		AdjustIoUnity3DHelper.trackEventWithParameters("quit1");

		game.destroy();
		removeUnpackedFiles();
	}
}
