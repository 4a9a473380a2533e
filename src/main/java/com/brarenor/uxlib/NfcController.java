/*
 * Connects an activity to the device NFC adapter: foreground dispatch sends discovered NDEF
 * intents to the activity, Android Beam pushes the stored text, and received NDEF text records are
 * decoded and passed to the listener. When the device has no adapter, the constructor returns
 * early and resume and pause do nothing. mIsRegister pairs enableForegroundDispatch with
 * disableForegroundDispatch so neither runs twice in a row. Text records are built and parsed in
 * the NDEF text layout: a status byte, then the language code, then the text.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class NfcController implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
	
	/**
	 * Receives one call per received NDEF message with its decoded text, or null if it holds no
	 * text record.
	 */
	public interface Listener {
		public void decodingEnded(String msg);
	}
	
	Activity mActivity;
	Listener mEventListener;
	
	NfcAdapter mNfcAdapter = null;
	PendingIntent mPendingIntent;
	IntentFilter[] mIntentFilters;
	String[][] mNFCTechLists;
	
	/**
	 * Set to false when the device has no NFC adapter.
	 */
	boolean mNfcEnabled;
	boolean mIsRegister = false;
	String mMessage;
	
	public NfcController(Activity activity) {
		
		this.mActivity = activity;
		// The activity must implement Listener, or this cast throws ClassCastException.
		this.mEventListener = (Listener) activity;
		mNfcEnabled = true;
		
		mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        
		if (mNfcAdapter == null)
        {	
			mNfcEnabled = false;
            return;
        }
		
		mNfcAdapter.setNdefPushMessageCallback(this, activity);
        mNfcAdapter.setOnNdefPushCompleteCallback(this, activity);

        // Single-top makes dispatched tags reach the running activity's onNewIntent instead of
        // starting a new instance.
        Intent intent = new Intent(this.mActivity, this.mActivity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        mPendingIntent = PendingIntent.getActivity(this.mActivity, 0, intent,  0);        

        IntentFilter iFilter = new IntentFilter( NfcAdapter.ACTION_NDEF_DISCOVERED );
        
        try
        {
        	// The wildcard MIME type matches NDEF data of any type.
        	iFilter.addDataType("*/*");
        	mIntentFilters = new IntentFilter[] {iFilter};
        }
        catch (Exception e)
        {
        	
        }
        
        // Tech list passed to foreground dispatch, naming NfcF.
        mNFCTechLists = new String[][] { new String[] { NfcF.class.getName() } };
	}
	
	public void setMessage(String msg)
	{
		mMessage = msg;
	}
	
	public boolean isRegister()
	{
		return mIsRegister;
	}
	
	public void resume()
	{
		if ( mNfcAdapter != null && mIsRegister == false )
		{
			mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent, mIntentFilters, mNFCTechLists);
			mIsRegister = true;
		}
	}
	
	public void pause()
	{
		if ( mNfcAdapter != null && mIsRegister == true )
		{
			mNfcAdapter.disableForegroundDispatch(mActivity); 
			mIsRegister = false;
		}
	}
	
	@Override
	public void onNdefPushComplete(NfcEvent arg0)
	{
		// Message is sent
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent arg0) {
		// Called when another devices send require.
		if ( mMessage == null ) return null;
		// Wraps the stored text in one English text record; returning null when no message is set
		// pushes nothing.
		NdefMessage message = new NdefMessage( new NdefRecord[]
				{ createTextRecord(mMessage, Locale.ENGLISH) });
		return message;
	}
	
	public void decoding(Intent intent)
	{
        String tag_id = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG).toString();
        
        // Each message in the extra is decoded and reported separately.
        Parcelable[] messages = intent.getParcelableArrayExtra( NfcAdapter.EXTRA_NDEF_MESSAGES );
        
        if ( messages != null )
        {
        	for ( int i = 0; i < messages.length; i++ ) {
        		final String msg = decodeReceivedData((NdefMessage) messages[i]);
        		mEventListener.decodingEnded(msg);
        	}
        }
        
	}

	// ################## Text NDEF
    public String decodeReceivedData( NdefMessage message )
    {
        // extract input data into array of records
        NdefRecord[] recs = message.getRecords();
        // Only the first record is examined; null is returned when there are no records or the
        // first is not a text record.
        if ( recs.length > 0 ) {
            NdefRecord record = recs[0];

            // extract payload from record
            byte[] payload = record.getPayload();
            String strRec = "";

            // Check record type to determine how to parse it
            if ( Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) ) {
            	strRec = byteDecoding( payload );

            	return strRec;
            }
        }
        
        return null;
    }
 
    /*
 	* Builds a well-known text record
 	*/
 	public NdefRecord createTextRecord(String text, Locale locale) {
 		byte[] data = byteEncoding( text, locale);
 		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
 	}
 	
 	/**
 	* String to Bytes
 	*/
 	public byte[] byteEncoding( String text, Locale locale ) {
 		// Payload layout: a status byte, the ASCII language code, then UTF-8 text. For "hi" in
 		// English this is 0x02, 'e', 'n', 'h', 'i'.
 		byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
 		Charset utfEncoding = Charset.forName("UTF-8");
 		byte[] textBytes = text.getBytes(utfEncoding);

 		byte[] data = new byte[1 + langBytes.length + textBytes.length];

 		int utfBit = 0;  // 0 - > UTF-8, 1 - > UTF-16
 		// Bit 7 clear marks UTF-8; the low bits hold the language code length.
 		data[0] = (byte) ((utfBit << 7) | langBytes.length);

 		System.arraycopy(langBytes, 0, data, 1, langBytes.length);
 		System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

 		return data;
 	}
 	
 	/**
 	* Bytes to String
 	*/
 	public String byteDecoding( byte[] buf ) {
 		String strText = "";
 		// Octal 0200 is bit 7, which selects UTF-16 when set; octal 0077 keeps the low six bits as
 		// the language length. For 0x02,'e','n','h','i' the text starts at offset 3 with length 2,
 		// giving "hi"; if decoding fails, the empty string is returned.
 		String textEncoding = ((buf[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

 		int langCodeLen = buf[0] & 0077;
 		try {
 			strText = new String(buf, langCodeLen + 1, buf.length - langCodeLen - 1, textEncoding);
 		} catch (Exception e) {
 			Log.d("andUxlib", e.toString());
 		}

 		return strText;
 	}
}
