/*
 * Stand-in for Unity's own UnityPlayerActivity, so that the plug-in builds and runs without the
 * engine. The game brings the real class; this one is left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer();
	}
}
