/*
 * Coordinates Wi-Fi Direct discovery, group formation and socket messaging for an Activity that
 * must implement P2PController.Listener, because each callback casts the activity to that
 * interface. Broadcast events reach updateState, which sets isP2POn or asks the manager for peers
 * or connection info. onPeersAvailable refills foundPeers, and onConnectionInfoAvailable starts a
 * client socket when not in server mode. Socket threads post to the shared handler, whose
 * handleMessage turns CC_START into an indexed entry in clientList and CC_MESSAGE into a decoded
 * string. resume and pause bracket the receiver registration, and findPeers only works once the
 * enabled state has arrived.
 */
package com.brarenor.uxlib.P2P;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class P2PController
		implements
			WifiP2pManager.ChannelListener,
			Handler.Callback,
			ConnectionInfoListener,
			PeerListListener,
			P2PBroadcastReceiver.Listener {

	public static final String TAG = "P2P";

	public static final int SERVER_MODE = 1;
	public static final int CLIENT_MODE = 2;
	
	/**
	 * Set only inside the createGroup callback, and true only when the server socket's connect
	 * succeeded.
	 */
	public boolean isServerOn = false;

	/**
	 * Changed only by updateState on the enabled and disabled states, and checked by findPeers.
	 */
	boolean isP2POn = false;

	Activity activity;

	private P2PBroadcastReceiver receiver;

	private WifiP2pManager manager;

	/**
	 * Any value other than SERVER_MODE, including the default 0 before setMode, is handled as
	 * client mode by sendMessageToAll and onConnectionInfoAvailable.
	 */
	int mode;

	/**
	 * A connection's position in this list equals the index given to it in handleMessage, so
	 * sendMessageTo can look it up by that index. Entries are never removed.
	 */
	private ArrayList<P2PClientConnect> clientList;

	public interface Listener {
		public void socketConnected(int index);

		public void messageReceived(int index, String readMsg);

		public void setLog(String msg);

		public void peersChanged();

		public void stateChanged(int state);
	}

	/**
	 * Field initializers run before this body, so intentFilter and handler already exist here. The
	 * channel uses the main looper, so manager callbacks arrive on the main thread.
	 */
	public P2PController(Activity activity) {
		clientList = new ArrayList<P2PClientConnect>();

		this.activity = activity;
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		manager = (WifiP2pManager) this.activity
				.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(this.activity, this.activity.getMainLooper(), null);
		receiver = new P2PBroadcastReceiver(this);
		clientList = new ArrayList<P2PClientConnect>();
	}

	public void setMode(int _mode) {
		mode = _mode;
		if (mode == SERVER_MODE) {
			// The server socket is created once. Later calls with SERVER_MODE do not rebuild the
			// socket or the group.
			if (serverSocket == null) {
				serverSocket = new P2PServerSocket(handler);
				runServer();
			}
		}
	}

	public void resume() {
		if (receiver != null) {
			activity.registerReceiver(receiver, intentFilter);
		}
	}

	/* unregister the broadcast receiver and stop peer discovery */
	public void pause() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		if (manager != null && channel != null) {
			manager.stopPeerDiscovery(channel, null);
		}
	}

	public void stop() {

		// Closes every accepted or client connection first. In server mode it also closes the
		// listening socket and removes the group before disconnect runs.
		for (P2PClientConnect i : clientList) {
			i.close();
		}
		
		if(mode == SERVER_MODE) {
			if (serverSocket != null) {
				serverSocket.close();
			}
			manager.removeGroup(channel, null);
		}
		disconnect();
		
	}

	void runServer() {
		manager.createGroup(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				// The socket is only opened after the group exists, so this device is already the
				// group owner when it starts listening.
				if (serverSocket.connect()) {
					serverSocket.start();
					isServerOn = true;
				}
				else
					isServerOn = false;
			}

			@Override
			public void onFailure(int reason) {
				isServerOn = false;
			}
		});
	}

	/**
	 * Returns true when the discovery request is sent, not when it succeeds. Peers arrive later
	 * through the peers-changed state.
	 */
	public boolean findPeers() {
		if (!isP2POn) {
			return false;
		}
		manager.discoverPeers(channel, new ActionListener() {
			public void onSuccess() {
				Log.d(TAG, "discover success");
			}

			@Override
			public void onFailure(int reasonCode) {
				Log.d(TAG, "discover failure:" + reasonCode);
			}
		});

		return true;
	}

	public boolean sendMessageToAll(String msg) {
		P2PClientConnect connect;
		boolean result = false;

		// Only the last write decides the result. For example, writes of true, false, true give
		// true. A null entry or null message stops the loop with false, and an empty list gives
		// false.
		if (mode == SERVER_MODE) {
			for (P2PClientConnect i : clientList) {
				connect = i;
				if (connect == null) {
					Log.e("TTT", "connect is null1");
					return false;
				}
				if (msg != null) {
					result = connect.write(msg);
				}
				else
					return false;
			}

		} else {
			// When no client socket has been started yet, result stays false.
			if (clientSocket != null) {
				connect = clientSocket.getConnect();
				if (connect == null) {
					Log.e("TTT", "connect is null2");
					return false;
				}
				if(!connect.isConnected) {
					Log.e("TTT", "disconnected");
					return false;
				}
				result = connect.write(msg);
			}
		}
		return result;
	}

	public boolean sendMessageTo(int tag, String msg) {
		// A tag outside the list makes ArrayList.get throw instead of returning false.
		P2PClientConnect connect = clientList.get(tag);
		if (connect != null && msg != null) {
			return connect.write(msg);
		}
		return false;
	}

	private List<WifiP2pDevice> foundPeers = new ArrayList<WifiP2pDevice>();

	private Handler handler = new Handler(this);

	private final IntentFilter intentFilter = new IntentFilter();
	private Channel channel;

	private void connectToDevice(WifiP2pDevice _device) {
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = _device.deviceAddress;
		// Uses push-button WPS, so no PIN is exchanged.
		config.wps.setup = WpsInfo.PBC;
		manager.connect(channel, config, new ActionListener() {
			public void onSuccess() {
				Log.d(TAG, "connect success");
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "connect failure:" + reason);
			}
		});
	}

	public boolean connect(String _address) {
		WifiP2pDevice found = null;
		// Matches the exact address string. A null address throws on the equals call.
		for (WifiP2pDevice device : foundPeers) {
			if (_address.equals(device.deviceAddress)) {
				found = device;
				break;
			}
		}

		if (found == null) {
			return false;
		}
		connectToDevice(found);
		return true;
	}

	public boolean connect(int index) {
		// Only the upper bound is checked. A negative index still reaches foundPeers.get and
		// throws.
		if (foundPeers.size() <= index) {
			return false;
		}
		WifiP2pDevice device = foundPeers.get(index);
		connectToDevice(device);
		return true;
	}

	public void disconnect() {
		manager.removeGroup(channel, new ActionListener() {

			@Override
			public void onFailure(int reasonCode) {
			}

			@Override
			public void onSuccess() {
			}

		});
	}

	private P2PServerSocket serverSocket;
	private P2PClientSocket clientSocket;

	@Override
	public void onPeersAvailable(WifiP2pDeviceList pl) {
		// The list is replaced as a whole, so indices used by connect(int) refer to the latest
		// peer set.
		foundPeers.clear();
		foundPeers.addAll(pl.getDeviceList());

		((P2PController.Listener) activity).peersChanged();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// CC_MESSAGE: data read from a socket, CC_START: a client connection was established
		if (msg.what == P2PClientConnect.CC_MESSAGE) {
			byte[] readBuf = (byte[]) msg.obj;

			// construct a string from the valid bytes in the buffer
			String readMessage = new String(readBuf, 0, msg.arg1);

			((P2PController.Listener) activity).messageReceived(msg.arg2,
					readMessage);
		} else if (msg.what == P2PClientConnect.CC_START) {

			if (msg.obj == null) {
				Log.d(TAG, "msg is null..");
			} else {
				P2PClientConnect connect = (P2PClientConnect) msg.obj;
				// The index is taken before the add, so the first connection gets 0, the next gets
				// 1, and so on.
				connect.index = clientList.size();
				clientList.add(connect);
				((P2PController.Listener) activity).socketConnected(connect.index);
			}
		}
		return true;
	}

	@Override
	public void onChannelDisconnected() {
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {

		if (mode != SERVER_MODE) {
			// The client dials the group owner's address and uses the current list size as its
			// future index.
			clientSocket = new P2PClientSocket(handler, p2pInfo.groupOwnerAddress,
					clientList.size());
			clientSocket.start();
		}
	}

	@Override
	public void updateState(int what, int arg) {
		// Other states are not handled here and are only forwarded to the listener below.
		switch (what) {
			case P2PBroadcastReceiver.STATE_P2P_ENABLED :
				isP2POn = true;
				break;
			case P2PBroadcastReceiver.STATE_P2P_DISABLED :
				isP2POn = false;
				break;
			case P2PBroadcastReceiver.STATE_P2P_CONNECTED:
				manager.requestConnectionInfo(channel, this);
				break;
			case P2PBroadcastReceiver.STATE_PEERS_CHANGED:
				manager.requestPeers(channel, this);
				break;
		}
		((P2PController.Listener) activity).stateChanged(what);
	}

	public List<WifiP2pDevice> getPeersList() {
		return foundPeers;
	}
}
