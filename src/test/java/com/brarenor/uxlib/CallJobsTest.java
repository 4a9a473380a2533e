package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	@Test
	public void launchCodesComeBackAndUserCodeChanges() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("ucode", 7).putExtra("lcode", 8).putExtra("ccode", 82);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		assertEquals(7, activity.GetUserCode());
		assertEquals(8, activity.GetLauncherCode());
		assertEquals(82, activity.GetCountryCode());
		activity.SetUserCode(9);
		assertEquals(9, activity.GetUserCode());
	}
}
