/*
 * Adds no members and behaves exactly as the UnityPlayerNativeActivity it extends.
 */
package com.ixberen.horseworld.ranch.gp;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
