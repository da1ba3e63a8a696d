/*
 * Stand-in for the game engine's script entry (stubs/): in the game it is native code; here it
 * only logs what the game was told.
 */
package com.dorvito.armedwarriors;

import android.util.Log;

public class DemoRenderer {
	public static final String TAG = "DemoRenderer";

	public static void nativeRunScript(String function, String args) {
		Log.d(TAG, function + " " + args);
	}
}
