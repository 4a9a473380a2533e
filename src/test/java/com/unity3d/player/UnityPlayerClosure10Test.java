/*
 * Checks that UnityPlayer.reportSoftInput passes soft-keyboard input on to the engine, reading
 * each resulting entry from the Unity log tag.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brarenor.uxlib.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerClosure10Test {

	/**
	 * Returns the entries logged since the last call and clears the log, so each assertion sees
	 * only what one reportSoftInput produced.
	 */
	List<String> reached() {
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
			msgs.add(item.msg);
		ShadowLog.clear();
		return msgs;
	}

	@Test
	public void softInputReachesTheEngine() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		UnityPlayer player = activity.mUnityPlayer;

		player.reportSoftInput("abc", 0, false);
		assertEquals(Arrays.asList("nativeSetInputString abc"), reached());
		// A second argument of 1 adds a closed-input entry after the text.
		player.reportSoftInput("abc", 1, false);
		assertEquals(Arrays.asList("nativeSetInputString abc", "nativeSoftInputClosed"), reached());
		// With true as the third argument, the text is not set and a single different entry is
		// logged instead.
		player.reportSoftInput("abc", 0, true);
		assertEquals(Arrays.asList("access$3200"), reached());
	}
}
