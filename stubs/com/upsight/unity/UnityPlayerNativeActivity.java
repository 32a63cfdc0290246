package com.upsight.unity;

/**
 * Stand-in for the Upsight marketing SDK's activity. The SDK is not rebuilt: this adds nothing to
 * the engine's activity.
 */
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity {
}
