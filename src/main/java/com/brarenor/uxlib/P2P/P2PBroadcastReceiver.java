/*
 * Turns Wi-Fi P2P system broadcasts into a pair of integers and passes them to the controller's
 * updateState. The first value is one of the STATE_* codes. The second carries the raw Wi-Fi P2P
 * state extra for state-change broadcasts and is 0 for every other action.
 */
package com.brarenor.uxlib.P2P;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

public class P2PBroadcastReceiver extends BroadcastReceiver {

	public static final int STATE_NONE = 0;
	public static final int STATE_P2P_ENABLED = 1;
	public static final int STATE_P2P_DISABLED = 2;
	public static final int STATE_P2P_CONNECTED = 3;
	public static final int STATE_PEERS_CHANGED = 4;
	public static final int STATE_P2P_DISCONNECTED = 5;
	public static final int STATE_DEVICE_CHANGED = 6;

	/**
	 * Indexed by the STATE_* codes, so its order must match their values 0 to 6.
	 */
	public static String[] STATE_STRING = { "None", "P2P Enabled",
			"P2P Disabled", "P2P Connected", "Peers Changed",
			"P2P Disconnected", "Device Changed" };

	public interface Listener {
		public void updateState(int msg, int msg2);

	}

	private P2PController p2pManager;

	public P2PBroadcastReceiver(P2PController p2pManager) {
		super();
		this.p2pManager = p2pManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		int msg = STATE_NONE;
		int msg2 = 0;

		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Check to see if Wi-Fi P2P is enabled
			msg2 = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// A missing extra yields -1, which differs from the enabled value, so it is reported
			// as STATE_P2P_DISABLED.
			if (msg2 == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				// Wifi P2P is enabled
				msg = STATE_P2P_ENABLED;
			} else {
				// Wi-Fi P2P is not enabled
				msg = STATE_P2P_DISABLED;
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			msg = STATE_PEERS_CHANGED;
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
				.equals(action)) {
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			if (networkInfo.isConnected()) {
				// we are connected with the other device
				msg = STATE_P2P_CONNECTED;
			} else {
				// It's a disconnect
				msg = STATE_P2P_DISCONNECTED;
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
				.equals(action)) {
			msg = STATE_DEVICE_CHANGED;
		}
		// Every broadcast is forwarded; an unmatched action arrives as STATE_NONE with a second
		// value of 0.
		p2pManager.updateState(msg, msg2);
	}
}
