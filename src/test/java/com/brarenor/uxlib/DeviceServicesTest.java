/*
 * Drives MainActivity's device services under Robolectric and checks what they report to the game
 * through Sent. The motion mouse is fed with shadow gyroscope and gravity events. Wi-Fi state
 * comes from broadcasts, and the Wi-Fi lock is toggled with Wi-Fi on and off. The profile photo
 * comes from a camera result or a gallery pick. The mouse tests share the sensor fields and a
 * running timestamp, and startMouse must run before turn or tilt. The photo tests register
 * MediaProvider under the media store authority, so media store URIs resolve to its list of file
 * paths.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	/**
	 * Builds MainActivity from a main-launcher intent and takes it through its lifecycle with
	 * setup, so every test begins with a resumed, visible activity.
	 */
	ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	// ---- motion mouse, on a 400x300 screen whose centre cursor is 190,140

	Sensor gyroscope, gravity;
	/**
	 * Shared by startMouse, turn and tilt. JUnit makes a fresh test instance for each test method,
	 * so these values never carry over between tests.
	 */
	SensorManager sensors;
	/**
	 * Nanosecond clock for sensor timestamps. turn adds step before each gyroscope sample, so the
	 * first sample is stamped 1.1 s, while tilt reuses the current time.
	 */
	long time = 1000000000L, step = 100000000L;

	/**
	 * The three sensors are added to the shadow sensor manager before StartMouseService, so they
	 * are already present when the service starts. The mode is 1 in the gyroscope tests and 2 in
	 * the gravity test.
	 */
	MainActivity startMouse(ActivityController<MainActivity> controller, int mode) {
		sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		shadowOf(sensors).addSensor(gyroscope);
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		controller.get().StartMouseService(400, 300, mode, 1);
		return controller.get();
	}

	/** A gyroscope sample one step (0.1 s unless a test sets it) after the last one. */
	void turn(float x, float y, float z) {
		time += step;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[] { x, y, z }).setTimestamp(time).build());
	}

	/**
	 * Sends a gravity sample at the current time without advancing it. z is fixed at 9.8, so only
	 * the x and y tilt vary between calls.
	 */
	void tilt(float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gravity).setValues(new float[] { x, y, 9.8f }).setTimestamp(time).build());
	}

	@Test
	public void gyroscopeMovesTheCursorUntilPaused() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = startMouse(controller, 1);
		turn(0, 0, 0);
		turn(0.6f, 0, 0.8f);
		activity.CalibrateMouse();
		// The two samples sent after pause must add no report, otherwise the list checked below
		// would hold more than the centre, 145,199 and the centre again from CalibrateMouse.
		controller.pause();
		turn(0.6f, 0, 0.8f);
		turn(0.6f, 0, 0.8f);

		assertEquals(Arrays.asList("190,140", "145,199", "190,140"), Sent.to("And_MouseChanged"));
	}

	@Test
	public void gyroscopeTimeStepStaysExactAfterADayOfUptime() {
		startMouse(launch(), 1);
		// At 2^46 ns, neighbouring float values lie 2^22 ns (about 4.2 ms) apart, more than the 4
		// ms step. The step would therefore not survive a trip through float.
		time = 1L << 46;
		step = 4000000L;
		// The expected list is the centre and then 187,140: three pixels left after one 4 ms step
		// at 1 rad/s about x.
		turn(1, 0, 0);
		turn(1, 0, 0);

		assertEquals(Arrays.asList("190,140", "187,140"), Sent.to("And_MouseChanged"));
	}

	@Test
	public void gravityPlacesTheCursorInsideTheScreen() {
		startMouse(launch(), 2);
		// A small tilt of -0.55, 0.55 is expected to move the cursor to 184,145. A tilt of -50,
		// 50, far beyond gravity, stops at 10,290, ten pixels inside the left and bottom edges of
		// the 400x300 screen.
		tilt(-0.55f, 0.55f);
		tilt(-50, 50);

		assertEquals(Arrays.asList("190,140", "184,145", "10,290"), Sent.to("And_MouseChanged"));
	}

	@Test
	public void boxModeClampsTheCursorItself() {
		MainActivity activity = startMouse(launch(), 1);
		turn(0, 0, 0);
		// Without box mode, a hard turn pushes the cursor to 10,140 and the turn back leaves it
		// there. After SetBoxMode(1) the same pair ends at 110,140, so in box mode the turn back
		// starts from the clamped edge position.
		turn(4, 0, 0);
		turn(-1.34f, 0, 0);
		// CalibrateMouse recentres to 190,140 between the two halves, so both halves start from
		// the same point.
		activity.CalibrateMouse();
		activity.SetBoxMode(1);
		turn(4, 0, 0);
		turn(-1.34f, 0, 0);

		assertEquals(Arrays.asList("190,140", "10,140", "10,140", "190,140", "10,140", "110,140"), Sent.to("And_MouseChanged"));
	}

	// ---- Wi-Fi

	@Test
	public void wifiStateAndLock() {
		MainActivity activity = launch().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		// The connection info is set before StartWifiService, so the SSID is already available
		// when a connected state is reported.
		activity.StartWifiService();

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// Broadcasts are delivered on the main looper, so it is idled before the active network
		// changes again. The reports are 1 with the quoted SSID while connected, then 0 once no
		// network is active.
		shadowOf(activity.getMainLooper()).idle();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Arrays.asList("1,\"Home\"", "0"), Sent.to("And_WifiStateChanged"));

		wifi.setWifiEnabled(true);
		activity.LockWifi();
		assertEquals(1, activity.IsWifiLocked());
		activity.UnlockWifi();
		assertEquals(0, activity.IsWifiLocked());
		// With Wi-Fi turned off, LockWifi leaves IsWifiLocked at 0.
		wifi.setWifiEnabled(false);
		activity.LockWifi();
		assertEquals(0, activity.IsWifiLocked());
	}

	// ---- profile photo from the camera or the gallery

	/** The device's media store, as far as the camera and gallery results reach it: a row for each image file inserted or scanned. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Paths in insertion order. A row's id is its index here, so the first insert gets id 0.
		 */
		final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, path);
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
			return scanned;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The appended id is the new path's index; for example, the third insert yields id 2.
			files.add(values.getAsString(MediaStore.Images.Media.DATA));
			return ContentUris.withAppendedId(uri, files.size() - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { files.get((int) ContentUris.parseId(uri)) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * 4000 by 3000 is larger than the 1920 by 1080 bound that assertProfilePhoto checks, so
	 * passing shows the saved photo was reduced.
	 */
	static void writePhoto(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
	}

	/**
	 * Checks that the game was told exactly one path, filesDir/<code>.jpg, and that the file there
	 * has a nonzero width within 1920 by 1080. inJustDecodeBounds reads only the image size, not
	 * the pixels.
	 */
	static void assertProfilePhoto(MainActivity activity, int code) {
		String path = activity.getFilesDir() + "/" + code + ".jpg";
		assertEquals(Collections.singletonList(path), Sent.to("And_ProfileImageChanged"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, size);
		assertTrue(size.outWidth > 0 && size.outWidth <= 1920 && size.outHeight <= 1080);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoBecomesTheProfilePhoto() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity activity = launch().get();
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		// A camera activity answering IMAGE_CAPTURE in the default category lets the capture
		// intent resolve, so StartCamera can start it for a result.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

		activity.StartCamera(5);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A cancelled result must not change the profile photo.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(Sent.to("And_ProfileImageChanged").isEmpty());

		// The capture intent's EXTRA_OUTPUT URI is looked up in MediaProvider to find the file the
		// camera is meant to fill. Writing the photo there plays the camera's part.
		Cursor output = activity.getContentResolver().query((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		output.moveToFirst();
		writePhoto(new File(output.getString(0)));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertProfilePhoto(activity, 5);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPhotoBecomesTheProfilePhoto() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity activity = launch().get();
		File photo = new File(activity.getCacheDir(), "picked.jpg");
		writePhoto(photo);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		// Entering the file in MediaProvider lets its content URI resolve back to the cache path.
		Uri picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// The user code names the saved file, 6.jpg.
		activity.SetUserCode(6);

		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The pick is started from the test, so receiveResult has a request under code 1002 to
		// answer.
		activity.startActivityForResult(pick, 1002);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertProfilePhoto(activity, 6);

		// A second pick points at a file that is not an image. The 6.jpg saved from the first pick
		// must still decode afterwards.
		File notes = new File(activity.getCacheDir(), "notes.jpg");
		FileOutputStream out = new FileOutputStream(notes);
		out.write("not a photo".getBytes());
		out.close();
		row.put(MediaStore.Images.Media.DATA, notes.getPath());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)));
		assertTrue("the photo is kept", BitmapFactory.decodeFile(activity.getFilesDir() + "/6.jpg") != null);
	}
}
