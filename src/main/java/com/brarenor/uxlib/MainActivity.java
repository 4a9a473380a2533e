/*
 * Bridges Unity scripts and native Android features: Unity calls the public capitalized methods
 * (start services, vibrate, alert, HTTP, camera, launch packages), and events from the sensor,
 * Wi-Fi, NFC and P2P controllers come back through the listener callbacks as UnitySendMessage
 * calls to the "AndroidManager" object, using method names prefixed with "And_". Each controller
 * stays null until its Start method creates it. The lifecycle methods register, resume, pause or
 * stop only the controllers that exist. User, launcher and country codes arrive as intent extras
 * when the activity is created, and ExecPackage passes them on under the same keys.
 */
package com.brarenor.uxlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.brarenor.uxlib.P2P.P2PController;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the four controller listener interfaces so each controller, constructed with this
 * activity, can call back into it.
 */
public class MainActivity extends UnityPlayerActivity implements SensorController.Listener,
WifiController.Listener, NfcController.Listener, P2PController.Listener
{
	/**
	 * Name of the Unity GameObject that every UnitySendMessage in this class targets.
	 */
	final String UNITY3D_CLASS_NAME = "AndroidManager";
	/**
	 * Placed between device names in the peer list sent to Unity.
	 */
	final String P2P_DELIMITER = "*";
	/**
	 * Extra keys read in onCreate and written by ExecPackage, so a package launched from here
	 * receives the codes under the same names.
	 */
	final String KEY_USER = "ucode";
	final String KEY_LAUNCHER = "lcode";
	final String KEY_GAME = "gcode";
	final String KEY_COUNTRY = "ccode";
	
	/**
	 * Request codes that tell camera results from gallery results in onActivityResult.
	 */
	final int REQUEST_CAPTURE = 1001;
	final int REQUEST_SELECT = 1002;
	
	public static final String LOG_TAG = "andUxlib";
    public static String logString = "ABC";
    
    /**
     * Last cursor position reported by the sensor controller.
     */
    int cursorX;
    int cursorY;
    boolean restartBool = false;
    Intent restartIntent; 
	
	/**
	 * Each controller is created by its Start method; until then it is null and the lifecycle
	 * methods skip it.
	 */
	SensorController mSensorController = null;
	WifiController mWifiController = null;
	NfcController mNfcController = null;
	P2PController mP2PController = null;
	HttpConnect mHttpConnect = null;
	
	/**
	 * Source image for copyFile: set by StartCamera to the capture destination, or to the picked
	 * file after a gallery selection.
	 */
	File profileImageFile;
    int userCode;
    int launcherCode;
    int countryCode;
    List<PackageInfo> packages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        // Each code is -1 when the launching intent lacks that extra.
        userCode = intent.getIntExtra(KEY_USER, -1);
        launcherCode = intent.getIntExtra(KEY_LAUNCHER, -1);
        countryCode = intent.getIntExtra(KEY_COUNTRY, -1);
        
        // Snapshot used by getVersionName; getPackageInfo refreshes it.
        packages = getPackageManager().getInstalledPackages(0);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or unrelated results are ignored, and Unity is sent nothing for them.
		if ( resultCode == RESULT_OK && (requestCode == REQUEST_CAPTURE || requestCode == REQUEST_SELECT) )
		{
			String filePath = null;
			
			// The camera wrote to profileImageFile through EXTRA_OUTPUT, so that file is copied
			// into the app's private files directory as <userCode>.jpg.
			if ( requestCode == REQUEST_CAPTURE )
			{	
				filePath = getFilesDir()+"/"+userCode+".jpg";
				copyFile(profileImageFile, filePath);
			}
			else if ( requestCode == REQUEST_SELECT )
			{
				Uri selectedImageUri = data.getData();
				// Asks the content resolver for the DATA column, the file-system path of the
				// picked image.
				Cursor cursor = getContentResolver().query( selectedImageUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
				
				if ( cursor.moveToFirst() )
				{
					int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					String imgPath = cursor.getString(index);
					
					profileImageFile = new File(imgPath);
				
					filePath = getFilesDir()+"/"+userCode+".jpg";
					copyFile(profileImageFile, filePath);
				}
				
				cursor.close();
			}
			
			// If the selection query returned no row, filePath is still null when it is sent.
			UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_ProfileImageChanged", filePath);
		}
	}
	
	/**
	 * Decodes the image, downsamples it by a power of two until it fits 1920x1080, re-encodes it
	 * as JPEG at quality 100 and writes it to save_file. Returns false when the file is null,
	 * missing or cannot be decoded on the first pass; after that it returns true.
	 */
	boolean copyFile(File file, String save_file)
	{	
		if ( file == null || file.exists() == false ) return false;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither=false;                     //Disable Dithering mode
        
        Bitmap bitmap = null;
        
        try 
        {
	        // The first decode is full size and is only used to read the dimensions.
	        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        Log.e("vv", "witdh = "+bitmap.getWidth()+","+bitmap.getHeight());
        } 
        catch (Exception e) 
        {
              e.printStackTrace();
        }
        
        if ( bitmap == null ) return false;
        
        int width = 1920;
        int height = 1080;
        
        int scalex = bitmap.getWidth();
        int scaley = bitmap.getHeight();
        int div = 1;
        
        // Halves both sides while either is over the limit. Example: 4000x3000 becomes 2000x1500
        // with div 2, then 1000x750 with div 4, and the loop stops. An image already within bounds
        // keeps div 1.
        do {
            if (scalex > width || scaley > height) {
                div *= 2;
                scalex /= 2;
                scaley /= 2;
            }
        } while (scalex > width || scaley > height);
        
        
		// The decoder keeps one pixel in every div along each axis, so div 4 gives a quarter of
		// the width and height.
		options.inSampleSize = div; // The new size we want to scale to

		// Decode bitmap with inSampleSize set
        
        try 
        {
	        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        Log.e("vv", "witdh = "+bitmap.getWidth()+","+bitmap.getHeight());
        
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        
	        byte[] bitmapdata = bos.toByteArray();
	    	
	        // Creates save_file or overwrites an existing one.
	        FileOutputStream newfos = new FileOutputStream(save_file);
			newfos.write(bitmapdata);
			newfos.flush();
			newfos.close();
	    	
        } 
        catch (Exception e) 
        {
              e.printStackTrace();
        }
        
        return true;
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{	
		// NFC intents land here because the foreground-dispatch PendingIntent reopens this
		// activity single-top; they are ignored until StartNfcService runs.
		if ( mNfcController != null )
        	mNfcController.decoding(intent);
	}
    
    /**
     * Finishes the activity and ends the process.
     */
    public void killProcess() {
    	finish();
    	System.exit(0);
    	android.os.Process.killProcess(android.os.Process.myPid()); 
    	
    	Log.e("vv", "run = "+android.os.Process.myUid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        
        // Re-registers the resources that onPause releases.
        if ( mSensorController != null )
        	mSensorController.register();
        
        if ( mWifiController != null )
        	mWifiController.register();
        
        if ( mNfcController != null )
        	mNfcController.resume();
        
        if ( mP2PController != null )
        	mP2PController.resume();
    }
    
    protected void onPause() {
        super.onPause();
       
        if ( mSensorController != null )
        	mSensorController.unregister();
        
        if ( mWifiController != null )
        	mWifiController.unregister();
        
        if ( mNfcController != null )
        	mNfcController.pause();
        
        if ( mP2PController != null )
        	mP2PController.pause();
        
    }
    
    @Override
	public void onStop() {
		super.onStop();
		
		// P2P is additionally stopped when the activity is no longer visible.
		if ( mP2PController != null )
        	mP2PController.stop();
	}
        
	@Override
	public void onCursorChanged(int x, int y)
	{
		cursorX = x;
		cursorY = y;
		
		// Position is sent as "x,y", for example "120,45".
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_MouseChanged", x+","+y);
	}
    
	@Override
	public void OnWifiStateChanged(boolean isConnect)
	{
		String str;
		
		// Sends "1,<SSID>" when connected and "0" otherwise.
		if ( isConnect )
			str = "1,"+ mWifiController.getSSID();
		else
			str = "0";
		
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_WifiStateChanged", str);
	}
	
	@Override
	public void stateChanged(int state) {
		
	}

	@Override
	public void peersChanged() {
		
		// Joins the names of peers that are not yet connected. cnt puts the delimiter only between
		// names, giving "A*B"; with no such peers an empty string is sent.
		List<WifiP2pDevice> list = mP2PController.getPeersList();
		StringBuilder sb = new StringBuilder();
		int cnt = 0;
		
		for ( WifiP2pDevice device : list )
		{
			if ( device.status != WifiP2pDevice.CONNECTED )
			{
				if ( cnt != 0 )
					sb.append(P2P_DELIMITER);
				
				sb.append(device.deviceName);
				
				cnt++;
			}
		}
		
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_P2PPeersChanged", sb.toString());
	}

	@Override
	public void socketConnected(int idx) {
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_P2PConnected", idx+"");
	}

	@Override
	public void decodingEnded(String msg)
	{
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_NfcDataReceived", msg);
	}

	@Override
	public void messageReceived(int idx, String message)
	{	
		// Index and message are joined with no separator, so index 2 with "hi" sends "2hi".
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_P2PMessageReceived", idx + message);
	}

	@Override
	public void setLog(String log)
	{
	}
	
	
	/**
	 * Shows a dialog whose single button only dismisses it.
	 */
	public void Alert(String title, String message, String buttonName)
	{	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonName,
		   new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		    	   dialog.cancel();
		      }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	public void Vibrate(long milliseconds)
	{	
		AndVibrator.vibrate(this, milliseconds);
	}
	
	
	public void PatternVibrate(long[] data, int repeat)
	{	
		AndVibrator.vibrate(this, data, repeat);
	}
	
	
	public void StartHttpConnect(String base)
	{
		// Must run before SyncRequest or AsyncRequest, which both use mHttpConnect.
		mHttpConnect = new HttpConnect(base);
	}
	
	
	/**
	 * result starts at 1 and drops to 0 if the body fails to parse or the request throws. A json
	 * of length 0 or 1 is not parsed, and sendJson stays null. On failure Unity receives
	 * "::<response>" when a response exists, then "/" and the exception text; for example, an
	 * exception text of "X" with no response gives "/X".
	 */
	public void SyncRequest(final String url, final String method, final String json)
	{
		int result=1;
		String failMsg = "";
		JSONObject sendJson = null;
		
		if ( json != null && json.length() > 1 )
		{
			try {
				sendJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
				result = 0;
			}
		}
		
		JSONObject resultJson = null;
		
		try {
			resultJson = mHttpConnect.syncRequest(url, method, sendJson);
		} catch (Exception e) {
			failMsg = e.toString();
			result = 0;
		}
		
		Log.e("GB", "RESULT:"+result + ","+String.valueOf(resultJson));
		
		if ( result == 1 && resultJson != null )
		{
			UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_RESTSucceeded", resultJson.toString());
		}
		else
		{
			String msg = "";
			
			if ( resultJson != null )
				msg += "::"+ resultJson.toString();
			
			msg += "/"+failMsg;
					
			UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_RESTFailed", msg);
		}
		
	}
		
	/**
	 * The raw json string is passed unparsed; both callbacks forward to Unity, and an exception
	 * while starting the request is only printed.
	 */
	public void AsyncRequest(final String url, final String method, final String json)
	{	
		try {
			mHttpConnect.asyncRequest(url, method, json, new HttpConnect.AsyncRequestCallback() {

				@Override
				public void onSuccess(JSONObject jsonObj) {
					UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_AsyncSuccessed", jsonObj.toString());
				}

				@Override
				public void onError(String error) {
					UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_AsyncFailed", error);
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Puts the codes into the target's launch intent under the keys that onCreate reads.
	 */
	public void ExecPackage(String packageName, int ucode, int lcode, int country)
	{	
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		launchIntent.putExtra(KEY_USER, ucode);
		launchIntent.putExtra(KEY_LAUNCHER, lcode);
		launchIntent.putExtra(KEY_COUNTRY, country);
		
		startActivity(launchIntent);
	}
	
	public void SetScreenOn()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Replaces any existing sensor controller. The mode is set and the listener registered before
	 * the cursor is initialised.
	 */
	public void StartMouseService(int width, int height, int mode, int delay)
	{	
		mSensorController = new SensorController(this, width, height, delay);
		mSensorController.setMouseMode(mode);
		mSensorController.register();
		mSensorController.initMouseCursor();
	}
	
	public void SetMouseMode(int m)
	{
		if ( mSensorController != null )
			mSensorController.setMouseMode(m);
	}
	
	public void SetBoxMode(int n)
	{
		// 1 enables box mode; any other value disables it.
		mSensorController.setBox( n == 1 ? true : false );
	}
	
	public void CalibrateMouse()
	{
		if ( mSensorController != null )
			mSensorController.initMouseCursor();
	}
	
	public void SetMouseSensitivity(float s)
	{
		if ( mSensorController != null )
			mSensorController.setSensitivity(s);
	}
	
	public void SetMouseRevision(float r)
	{
		if ( mSensorController != null )
			mSensorController.setRevision(r);
	}
	
	public void StartWifiService()
	{	
		mWifiController = new WifiController(this);
		mWifiController.register();
	}
	
	public void LockWifi()
	{
		if ( mWifiController != null )
			mWifiController.lockWifi();
	}

	public void UnlockWifi()
	{
		if ( mWifiController != null )
			mWifiController.unlockWifi();
	}
	
	/**
	 * Returns 1 only when a Wi-Fi controller exists and reports a lock, otherwise 0.
	 */
	public int IsWifiLocked()
	{
		return mWifiController != null && mWifiController.isWifiLocked() ? 1 : 0;
	}
	
	/**
	 * Stores the code and targets <code>.jpg in external storage as the camera output. The capture
	 * starts only if some activity can handle it; onActivityResult then copies the picture.
	 */
	public void StartCamera(int code)
	{
		userCode = code;
		
		String profilePicName = "" +userCode+".jpg";
		profileImageFile = new File(Environment.getExternalStorageDirectory(), profilePicName);
		
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(profileImageFile));
		
		if ( intent.resolveActivity(getPackageManager()) != null )
			startActivityForResult( intent, REQUEST_CAPTURE );
	}

	public void TTT()
	{
		UnityPlayer.UnitySendMessage(UNITY3D_CLASS_NAME, "And_SetLog", "ttt");
	}
	
	public void StartNfcService()
	{
		// Resumes right away so foreground dispatch is active without waiting for the next
		// onResume.
		mNfcController = new NfcController(this);
		mNfcController.resume();
	}
	
	
	public void SetNfcMessage(String msg)
	{
		if ( mNfcController != null )
			mNfcController.setMessage(msg);
	}
	
	public void StartP2PServer()
	{
		// The server and client starters differ only in the mode passed to setMode.
		mP2PController = new P2PController(this);
		mP2PController.setMode(P2PController.SERVER_MODE);
		mP2PController.resume();
		mP2PController.findPeers();
	}
	
	public void StartP2PClient()
	{
		mP2PController = new P2PController(this);
		mP2PController.setMode(P2PController.CLIENT_MODE);
		mP2PController.resume();
		mP2PController.findPeers();
	}
	
	public void FindPeers()
	{	
		if ( mP2PController != null )
			mP2PController.findPeers();
	}
	
	public void SendMessageToAll(String message)
	{	
		if ( mP2PController != null )
			mP2PController.sendMessageToAll(message);
	}
	
	/**
	 * This overload sends to the single peer at idx.
	 */
	public void SendMessageToAll(int idx, String message)
	{
		if ( mP2PController != null )
			mP2PController.sendMessageTo(idx, message);
	}
	
	public void ConnectToPeer(int idx)
	{
		if ( mP2PController != null )
			mP2PController.connect(idx);
	}
	
	public int GetUserCode()
	{
		return userCode;
	}
	
	public int GetLauncherCode()
	{
		return launcherCode;
	}
	
	public int GetCountryCode()
	{
		return countryCode;
	}

	public void SetUserCode(int code)
	{
		userCode = code;
	}
	
	/**
	 * Refreshes the package list. Returns "install" when no package matches the name (ignoring
	 * case), "play" when one matches with an equal version string, and "update" when the version
	 * differs; a later match overrides an earlier one.
	 */
	public String getPackageInfo(String packname, String versionName) {
		packages = getPackageManager().getInstalledPackages(0);	
		String result="install";
		for(PackageInfo pack : packages) {
			if(pack.packageName.equalsIgnoreCase(packname)){
				result="play";
				if(versionName.compareTo(pack.versionName) != 0) result="update";
			}
		}
		return result;
	}
	
	/**
	 * Reads the list from the last refresh in onCreate or getPackageInfo. Returns null when no
	 * package matches; the last match wins.
	 */
	public String getVersionName(String packageName) {
		String result=null;
		for(PackageInfo pack : packages) {
			if(pack.packageName.equalsIgnoreCase(packageName)){
				result = pack.versionName;
			}
		}
		return result;
	}
}
