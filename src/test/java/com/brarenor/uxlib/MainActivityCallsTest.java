/*
 * Calls MainActivity's public methods one area at a time and checks their effect on Robolectric's
 * shadows or on the texts sent to the game. The areas are launch codes, package queries and
 * launching a game, alert dialogs, vibration, the keep-screen-on flag, a log ping, and REST
 * requests. The REST tests point MainActivity at a loopback HttpServer from startServer that
 * echoes each request as JSON, so the reported text shows what was sent. The server field holds
 * that server until stopServer shuts it down after the test.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCallsTest {
	/**
	 * Used both as an installed package and as the target whose launcher activity ExecPackage
	 * starts.
	 */
	static final String GAME = "com.example.game";

	HttpServer server;

	/**
	 * Runs after every test, passing or failing, so a listening server never outlives its test.
	 * stop(0) closes it at once without waiting for open exchanges.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void launchCodesComeBackAndUserCodeChanges() {
		// The codes travel as int extras named ucode, lcode and ccode, and the getters are
		// expected to return them unchanged.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("ucode", 7).putExtra("lcode", 8).putExtra("ccode", 82);
		MainActivity activity = launch(intent);

		assertEquals(7, activity.GetUserCode());
		assertEquals(8, activity.GetLauncherCode());
		assertEquals(82, activity.GetCountryCode());
		activity.SetUserCode(9);
		assertEquals(9, activity.GetUserCode());
	}

	@Test
	public void installedGameIsPlayUpdateOrInstall() {
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.versionName = "1.2";
		MainActivity activity = launch();
		// Installed after launch; the queries below run afterwards and see it.
		shadowOf(activity.getPackageManager()).installPackage(game);

		// Expected results: the same version gives play, a different version gives update, and an
		// uninstalled package gives install. getVersionName gives null for a missing package.
		assertEquals("play", activity.getPackageInfo(GAME, "1.2"));
		assertEquals("update", activity.getPackageInfo(GAME, "1.3"));
		assertEquals("install", activity.getPackageInfo("com.example.missing", "1.2"));
		assertEquals("1.2", activity.getVersionName(GAME));
		assertNull(activity.getVersionName("com.example.missing"));
	}

	@Test
	public void execPackageStartsTheGameWithTheCodes() {
		MainActivity activity = launch();
		ComponentName main = new ComponentName(GAME, GAME + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering the game's activity with a MAIN/LAUNCHER filter lets a launch intent for the
		// package resolve to it.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);

		// The three int arguments come back on the started intent as ucode, lcode and ccode, in
		// that order.
		activity.ExecPackage(GAME, 1, 2, 3);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		assertEquals(1, started.getIntExtra("ucode", -1));
		assertEquals(2, started.getIntExtra("lcode", -1));
		assertEquals(3, started.getIntExtra("ccode", -1));
	}

	@Test
	public void alertShowsAndItsButtonClosesIt() {
		launch().Alert("Notice", "Hello", "OK");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so any dismissal posted by the click has run before the dialog
		// is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void vibrateAndPatternReachTheVibrator() {
		MainActivity activity = launch();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		activity.Vibrate(300);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// Pattern of durations with repeat index 1; the shadow vibrator records both as given.
		activity.PatternVibrate(new long[] { 0, 100, 50 }, 1);
		assertTrue(Arrays.equals(new long[] { 0, 100, 50 }, shadowOf(vibrator).getPattern()));
		assertEquals(1, shadowOf(vibrator).getRepeat());
	}

	@Test
	public void setScreenOnKeepsTheScreenOn() {
		MainActivity activity = launch();
		activity.SetScreenOn();
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void tttSendsALogPing() {
		launch().TTT();
		assertEquals(Collections.singletonList("ttt"), Sent.to("And_SetLog"));
	}

	/** Echoes method, path and body as JSON; the path /fail answers 500. */
	String startServer() throws Exception {
		// Port 0 lets the system choose a free loopback port, and a backlog of 0 takes the
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// Reads the whole request body byte by byte until end of stream, so a GET with no body
			// yields an empty string.
			for (int b; (b = in.read()) != -1;)
				body.write(b);
			Map<String, String> seen = new HashMap<String, String>();
			seen.put("method", exchange.getRequestMethod());
			seen.put("path", exchange.getRequestURI().getPath());
			seen.put("body", body.toString("UTF-8"));
			byte[] answer = new JSONObject(seen).toString().getBytes("UTF-8");
			// Only the path /fail answers 500. The length given is the exact body size, so the
			// response is not chunked.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		// Base URL handed to StartHttpConnect; the server sees the request paths such as /items
		// appended to it.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void syncRequestSucceedsOrFails() throws Exception {
		MainActivity activity = launch();
		activity.StartHttpConnect(startServer());

		// SyncRequest completes before returning, so the texts are read right after with no looper
		// run.
		activity.SyncRequest("/items", "GET", "");
		activity.SyncRequest("/items", "POST", "{\"a\":1}");
		JSONObject get = new JSONObject(Sent.to("And_RESTSucceeded").get(0));
		JSONObject post = new JSONObject(Sent.to("And_RESTSucceeded").get(1));
		assertEquals("GET", get.getString("method"));
		assertEquals("/items", get.getString("path"));
		assertEquals("POST", post.getString("method"));
		assertEquals(1, new JSONObject(post.getString("body")).getInt("a"));

		// Both the 500 and the POST whose body is not JSON are expected as failures, and the
		// success count stays at the two above.
		activity.SyncRequest("/fail", "GET", "");
		activity.SyncRequest("/items", "POST", "not json");
		assertEquals(2, Sent.to("And_RESTFailed").size());
		assertEquals(2, Sent.to("And_RESTSucceeded").size());
	}

	@Test
	public void asyncRequestSucceedsThenFailsWithTheServerStopped() throws Exception {
		// AsyncTask background work queues on this executor and runs only at runAll, so the test
		// decides when each request goes out.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainActivity activity = launch();
		activity.StartHttpConnect(startServer());

		activity.AsyncRequest("/items", "POST", "{\"a\":1}");
		background.runAll();
		JSONObject answer = new JSONObject(Sent.to("And_AsyncSuccessed").get(0));
		assertEquals("POST", answer.getString("method"));

		// Stopping the server makes the next request fail. Setting the field to null keeps
		// stopServer from stopping it a second time.
		server.stop(0);
		server = null;
		activity.AsyncRequest("/items", "GET", "");
		background.runAll();
		assertEquals(1, Sent.to("And_AsyncFailed").size());
	}
}
