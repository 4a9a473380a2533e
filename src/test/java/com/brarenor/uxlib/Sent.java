package com.brarenor.uxlib;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The texts that MainActivity sent to AndroidManager's method, read from the Unity stand-in's log. */
final class Sent {
	static List<String> to(String method) {
		// Each matching log line reads "AndroidManager <method> <text>". The text is everything
		// after that prefix, kept in log order.
		String prefix = "AndroidManager " + method + " ";
		List<String> texts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
			if (item.msg.startsWith(prefix))
				texts.add(item.msg.substring(prefix.length()));
		}
		return texts;
	}
}
