/*
 * Detects whether the device's active network is Wi-Fi and reports it to the hosting activity,
 * which must implement Listener. After register(), each network-state broadcast runs checkWifi(),
 * which refreshes the cached SSID and passes its result to the listener. unregister() stops these
 * callbacks. A separate Wi-Fi lock can be acquired and released to keep the radio awake.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiController {
	
	public interface Listener {
		void OnWifiStateChanged(boolean isWifiExist);
	}
	
	/**
	 * Guards register and unregister so the receiver is added or removed only when its state
	 * actually changes.
	 */
	boolean mIsRegister = false;
	BroadcastReceiver mWifiReceiver;
	WifiManager.WifiLock mWifiLock;
	/**
	 * Set only by checkWifi; null before the first check or whenever the active network is not
	 * Wi-Fi.
	 */
	String mCurrentSSID;
	Activity mActivity;
	Listener mEventListener; 
	
	public WifiController(Activity activity) {
		mActivity = activity;
		// The cast throws ClassCastException if the activity does not implement Listener.
		mEventListener = (Listener) activity;
		mWifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {

				if (checkWifi()) {
					mEventListener.OnWifiStateChanged(true);
				} else {
					mEventListener.OnWifiStateChanged(false);
				}
			}
		};
	}
	
	public boolean isRegister() {
		return mIsRegister;
	}
	
	public void register() {
		if(!mIsRegister) {
			IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			mActivity.registerReceiver(mWifiReceiver, intentFilter);
			mIsRegister = true;
		}
	}
	
	public void unregister() {
		if(mIsRegister) {
			mActivity.unregisterReceiver(mWifiReceiver);
			mIsRegister = false;
		}
	}
	
	public String getSSID() {
		return mCurrentSSID;
	}
	
	public boolean checkWifi() {
		boolean rt = false;
		ConnectivityManager conMan = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();

		// A null NetworkInfo means there is no active network, so it counts as no Wi-Fi.
		if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
			WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mCurrentSSID = wifiInfo.getSSID();
			rt = true;
		} else {
			mCurrentSSID = null;
			rt = false;
		}
		return rt;
	}
	
	public void lockWifi() {
		WifiManager wm =(WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		// The lock is only taken while Wi-Fi is enabled; otherwise mWifiLock is left unchanged.
		if (wm != null && wm.isWifiEnabled()) {
			mWifiLock = wm.createWifiLock("wifi lock");
			mWifiLock.acquire();
		}
	}
	
	public void unlockWifi() {
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}
	
	public boolean isWifiLocked() {
		// Reports false when no lock has ever been created.
		return mWifiLock == null ? false : mWifiLock.isHeld();
	}
	
	
}
