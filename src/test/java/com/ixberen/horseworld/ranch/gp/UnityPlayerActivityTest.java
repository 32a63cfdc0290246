/*
 * Checks under Robolectric that the launcher activity builds the player view, hands it lifecycle
 * and input, and unpacks the archive's file on a first start. Each test launches through
 * StartExample.launch and reads what reached the player from the log under the tag Unity. The
 * After method deletes the unpacked file so that every test starts as a first start. CutOffAssets
 * takes over asset reads in one test to end the archive early; its budget is static, so that test
 * sets it back before launching again.
 */
package com.ixberen.horseworld.ranch.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	/**
	 * The player is read as the first child of the content view, and the cast fails if anything
	 * else sits there.
	 */
	private static UnityPlayer player(Activity activity) {
		return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Assets that end once bytesLeft more bytes are read, as a cut off archive does
	@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
	public static class CutOffAssets extends ShadowArscAssetManager14 {
		/**
		 * Integer.MAX_VALUE lets every read through uncapped.
		 */
		static int bytesLeft = Integer.MAX_VALUE;

		@Implementation
		protected static int nativeAssetRead(long asset, byte[] buffer, int offset, int length) throws IOException {
			// Once the budget is zero, -1 reports the end of the stream; otherwise each read is
			// capped, so with 100 left a 4096-byte request gives at most 100 bytes.
			int read = bytesLeft == 0 ? -1
					: ShadowArscAssetManager14.nativeAssetRead(asset, buffer, offset, Math.min(length, bytesLeft));
			// Math.max keeps a -1 result from raising the budget.
			bytesLeft -= Math.max(read, 0);
			return read;
		}
	}

	@After
	public void removeUnpackedFiles() {
		StartExample.removeUnpackedFiles();
	}

	@Test
	public void launcherCreatesThePlayerAndHandsItLifecycleAndInput() throws Exception {
		ActivityController<? extends Activity> game = StartExample.launch();
		Activity activity = game.get();
		assertTrue(activity instanceof UnityPlayerActivity);
		assertTrue(player(activity).isFocused());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Drops the launch's own log lines, so only the calls below are compared.
		ShadowLog.clear();
		game.pause().resume().windowFocusChanged(true);
		// A copy of the current configuration with only the orientation changed;
		// ORIENTATION_LANDSCAPE is 2, as the expected line shows.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		game.configurationChange(landscape);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		game.destroy();
		// Each call must reach the player once and in this order, and destroy must end in quit; 29
		// is KEYCODE_A, and actions 0 and 1 are down and up.
		assertEquals(List.of("pause", "resume", "window focus true", "configuration orientation 2", "motion ACTION_DOWN",
				"motion ACTION_HOVER_MOVE", "key 29 action 0", "key 29 action 1", "quit"), StartExample.logged("Unity"));
	}

	@Test
	public void onlyActionMultipleKeyEventsSkipTheNormalDispatch() throws Exception {
		Activity activity = StartExample.launch().get();
		List<Integer> seenByViews = new ArrayList<Integer>();
		// Records which actions reach the normal view dispatch; returning false lets dispatch go
		// on.
		player(activity).setOnKeyListener((view, keyCode, event) -> {
			seenByViews.add(event.getAction());
			return false;
		});
		ShadowLog.clear();

		// The ACTION_MULTIPLE event (action 2, repeat 3) must be handled, returning true, yet skip
		// the listener; the ACTION_DOWN after it must reach both the listener and the player.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(List.of(KeyEvent.ACTION_DOWN), seenByViews);
		assertEquals(List.of("key 29 action 2", "key 29 action 0"), StartExample.logged("Unity"));
	}

	@Test
	public void firstStartUnpacksTheArchiveAndKeepsFilesThatExist() throws Exception {
		// An earlier test may have left the file behind.
		StartExample.removeUnpackedFiles();
		StartExample.launch();
		assertEquals("placeholder save data\n", Files.readString(StartExample.UNPACKED.toPath()));

		// The second launch must keep a file that is already there.
		Files.writeString(StartExample.UNPACKED.toPath(), "saved game");
		StartExample.launch();
		assertEquals("saved game", Files.readString(StartExample.UNPACKED.toPath()));
	}

	@Test
	@Config(shadows = CutOffAssets.class)
	public void anUnpackCutOffPartwayIsFinishedOnTheNextStart() throws Exception {
		StartExample.removeUnpackedFiles();
		// The archive's file starts at byte 92: the first start ends 8 bytes into it
		CutOffAssets.bytesLeft = 100;
		StartExample.launch();
		CutOffAssets.bytesLeft = Integer.MAX_VALUE;
		// With reads uncapped, this start must write the short file out whole rather than keep it
		// as it is.
		StartExample.launch();
		assertEquals("placeholder save data\n", Files.readString(StartExample.UNPACKED.toPath()));
	}
}
