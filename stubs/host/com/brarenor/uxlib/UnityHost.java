/*
 * Stand-in for the game's Unity scripts (the start example): launches MainActivity under
 * Robolectric, with the ucode, lcode and ccode properties as the launch intent's codes if given,
 * then runs the calls in the file named by the calls property, one a line, "MethodName arg arg",
 * on MainActivity's public methods, and prints each call, what it returns and what comes back.
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=stubs/calls.txt
 */
package com.brarenor.uxlib;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (String key : new String[] { "ucode", "lcode", "ccode" }) {
			if (System.getProperty(key) != null)
				intent.putExtra(key, Integer.parseInt(System.getProperty(key)));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		int seen = 0;

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			Method method = find(words[0], words.length - 1);
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++)
				args[i] = parse(method.getParameterTypes()[i], words[i + 1]);
			Object result = method.invoke(activity, args);
			ShadowLooper.idleMainLooper();
			if (method.getReturnType() != void.class)
				System.out.println("  returns " + result);

			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
			for (; seen < logs.size(); seen++)
				System.out.println("  " + logs.get(seen).msg);
		}
	}

	static Method find(String name, int count) throws NoSuchMethodException {
		for (Method method : MainActivity.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == count)
				return method;
		}
		throw new NoSuchMethodException(name + " with " + count + " arguments");
	}

	static Object parse(Class<?> type, String word) {
		if (type == int.class)
			return Integer.parseInt(word);
		if (type == long.class)
			return Long.parseLong(word);
		if (type == float.class)
			return Float.parseFloat(word);
		if (type == long[].class) {
			String[] parts = word.split(",");
			long[] values = new long[parts.length];
			for (int i = 0; i < parts.length; i++)
				values[i] = Long.parseLong(parts[i]);
			return values;
		}
		return word;
	}
}
