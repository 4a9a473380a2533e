/*
 * Static helpers that get the system vibrator from an Activity, then play a timed pattern or one
 * fixed-length buzz.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class AndVibrator {

	public static void vibrate(Activity ac, long[] data, int repeat) {
		Vibrator v = (Vibrator) ac.getSystemService(Context.VIBRATOR_SERVICE);
		// In the Android API, repeat is the index in data to loop from, and -1 plays the pattern
		// once.
		v.vibrate(data, repeat);
	}
	
	public static void vibrate(Activity ac, long milliseconds) {
		Vibrator v = (Vibrator) ac.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}

	
}
