/*
 * Checks MainActivity's NFC handling in three parts. NDEF tag intents delivered through newIntent
 * reach the game as text. A message set with SetNfcMessage is offered as a text record through the
 * push callback. Foreground dispatch is switched off and on with pause and resume. Only the tests
 * that use the adapter turn on the NFC system feature first.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	void turnNfcOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * Wraps one record in an NDEF-discovered intent with a mock tag, in the shape a tag read would
	 * be delivered.
	 */
	Intent tagWith(NdefRecord record) {
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(record) });
	}

	@Test
	public void tagTextReachesTheGame() {
		ActivityController<MainActivity> controller = launch();
		controller.get().StartNfcService();

		controller.newIntent(tagWith(NdefRecord.createTextRecord("ko", "안녕하세요")));
		// A text record reaches the game as its text, while this URI record is sent as the string
		// null.
		controller.newIntent(tagWith(NdefRecord.createUri("http://example.com/")));

		assertEquals(Arrays.asList("안녕하세요", "null"), Sent.to("And_NfcDataReceived"));
	}

	@Test
	public void nfcMessageIsOfferedAsATextRecord() {
		turnNfcOn();
		MainActivity activity = launch().get();
		activity.StartNfcService();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		// Before SetNfcMessage, the callback returns no message.
		assertNull("nothing to offer before a message is set", shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null));
		activity.SetNfcMessage("한글 text");

		NdefRecord record = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
		byte[] payload = record.getPayload();
		// A text record's payload is a status byte whose low six bits give the language code
		// length, then the code, then the UTF-8 text. The text therefore starts at 1 + language.
		int language = payload[0] & 0x3f;

		assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
		assertArrayEquals(NdefRecord.RTD_TEXT, record.getType());
		assertEquals("한글 text", new String(payload, 1 + language, payload.length - 1 - language, StandardCharsets.UTF_8));
	}

	@Test
	public void foregroundDispatchFollowsPauseAndResume() {
		turnNfcOn();
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		activity.StartNfcService();
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// StartNfcService is expected to enable foreground dispatch for this activity.
		assertSame(activity, nfc.getEnabledActivity());

		controller.pause();
		assertSame(activity, nfc.getDisabledActivity());
		// Pausing disables dispatch and leaves the controller unregistered; resuming restores
		// both.
		assertFalse(activity.mNfcController.isRegister());
		controller.resume();
		assertSame(activity, nfc.getEnabledActivity());
		assertTrue(activity.mNfcController.isRegister());
	}
}
