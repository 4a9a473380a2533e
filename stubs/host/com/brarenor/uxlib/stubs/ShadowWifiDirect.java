/*
 * Stand-in for the device's Wi-Fi Direct, which Robolectric's WifiP2pManager shadow lacks: peer
 * discovery succeeds, requestPeers answers with the peers it was given, and requestConnectionInfo
 * with the group it was given (its owner on this machine's loopback address). Registered in
 * robolectric.properties for the tests and the start.
 */
package com.brarenor.uxlib.stubs;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {
	private WifiP2pDeviceList peers = new WifiP2pDeviceList();
	private WifiP2pInfo group = new WifiP2pInfo();

	public void setPeers(WifiP2pDeviceList peers) {
		this.peers = peers;
	}

	public void setGroup(WifiP2pInfo group) {
		this.group = group;
	}

	@Implementation
	protected void discoverPeers(Channel channel, ActionListener listener) {
		if (listener != null)
			listener.onSuccess();
	}

	@Implementation
	protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
		if (listener != null)
			listener.onSuccess();
	}

	@Implementation
	protected void requestPeers(Channel channel, PeerListListener listener) {
		listener.onPeersAvailable(peers);
	}

	@Implementation
	protected void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
		listener.onConnectionInfoAvailable(group);
	}
}
