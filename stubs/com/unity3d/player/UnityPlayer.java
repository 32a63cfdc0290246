package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view. The engine is not rebuilt: each call only logs
 * under the tag "Unity" what reached the engine.
 */
public class UnityPlayer extends FrameLayout {
	private static final String TAG = "Unity";

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		setFocusable(true);
		setFocusableInTouchMode(true);
		Log.i(TAG, "player created for " + activity.getClass().getName());
	}

	// The engine's settings: none are set here, so every caller's default applies
	public Bundle getSettings() {
		return new Bundle();
	}

	public boolean injectEvent(KeyEvent event) {
		Log.i(TAG, "key " + event.getKeyCode() + " action " + event.getAction());
		return true;
	}

	public boolean injectEvent(MotionEvent event) {
		Log.i(TAG, "motion " + MotionEvent.actionToString(event.getAction()));
		return true;
	}

	public void configurationChanged(Configuration configuration) {
		Log.i(TAG, "configuration orientation " + configuration.orientation);
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "window focus " + hasFocus);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + object + "." + method + " " + message);
	}
}
