/*
 * Stand-in for Unity's own UnityPlayer, so that the plug-in builds and runs without the engine.
 * What would reach the engine is logged under LOG_TAG instead. The game brings the real class;
 * this one is left out of the jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String LOG_TAG = "Unity";

	abstract class Command {
		public abstract void run();
	}

	/** Sends a message to a method of a game object's scripts. */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Only logged here, while Unity's own method calls the named object's script method.
		Log.i(LOG_TAG, gameObject + " " + methodName + " " + message);
	}

	/** The engine's soft-keyboard report: the input text, the keyboard state, the activate flag. */
	public void reportSoftInput(String inputString, int softInputState, boolean activate) {
		new UnityPlayerClosure10(this, activate, inputString, softInputState).run();
	}

	static void access$3200(UnityPlayer player) {
		Log.i(LOG_TAG, "access$3200");
	}

	void nativeSetInputString(String inputString) {
		Log.i(LOG_TAG, "nativeSetInputString " + inputString);
	}

	void nativeSoftInputClosed() {
		Log.i(LOG_TAG, "nativeSoftInputClosed");
	}
}
