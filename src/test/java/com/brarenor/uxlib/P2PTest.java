/*
 * Runs MainActivity's Wi-Fi Direct messaging over real loopback sockets on
 * P2PServerSocket.SERVER_PORT. It tests first the host accepting guests, then a guest connecting
 * to a group owner that the test itself plays. Reports of socket activity reach the game
 * asynchronously, so awaitSent polls and idles the main looper until they arrive. Each connection
 * is known by its index, which prefixes its messages and addresses SendMessageToAll. The guest
 * test takes its peers and group from ShadowWifiDirect and sends the state, peers and connection
 * broadcasts in that order.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.brarenor.uxlib.P2P.P2PServerSocket;
import com.brarenor.uxlib.stubs.ShadowWifiDirect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {

	/** Runs the main looper until method has been sent count times, for at most five seconds. */
	static void awaitSent(String method, int count) throws InterruptedException {
		// 500 rounds of 10 ms make the five seconds. If the loop runs out, the assertion after it
		// fails and shows the actual count.
		for (int i = 0; i < 500 && Sent.to(method).size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(count, Sent.to(method).size());
	}

	static Socket guest() throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), P2PServerSocket.SERVER_PORT);
		// A five-second read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	static String read(Socket socket) throws IOException {
		byte[] buffer = new byte[1024];
		// One read returns whatever has arrived, up to 1024 bytes, so two writes that land
		// together come back as one string. End of stream gives -1, which returns null.
		int count = socket.getInputStream().read(buffer);
		return count < 0 ? null : new String(buffer, 0, count, StandardCharsets.UTF_8);
	}

	static void write(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	@Test
	public void hostTalksToEachGuestByItsIndex() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity activity = controller.get();
		activity.StartP2PServer();
		// Idling lets anything the server start posted to the main looper run before guests
		// connect.
		ShadowLooper.idleMainLooper();

		Socket first = guest();
		awaitSent("And_P2PConnected", 1);
		Socket second = guest();
		awaitSent("And_P2PConnected", 2);
		// Guests are numbered in connection order from 0.
		assertEquals(Arrays.asList("0", "1"), Sent.to("And_P2PConnected"));

		write(first, "hi");
		awaitSent("And_P2PMessageReceived", 1);
		write(second, "yo");
		awaitSent("And_P2PMessageReceived", 2);
		// Each message reaches the game prefixed by its sender's index.
		assertEquals(Arrays.asList("0hi", "1yo"), Sent.to("And_P2PMessageReceived"));
		write(first, "first");
		// the second message follows as soon as the first one has been read and handed on
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// Sent only after the first message was handed on, so the two writes are not read together
		// as one text.
		write(first, "second");
		awaitSent("And_P2PMessageReceived", 4);
		assertEquals(Arrays.asList("0first", "0second"), Sent.to("And_P2PMessageReceived").subList(2, 4));

		activity.SendMessageToAll("all");
		assertEquals("all", read(first));
		assertEquals("all", read(second));
		// The indexed form reaches only guest 1, which is why guest 0's next read is end, not one.
		activity.SendMessageToAll(1, "one");
		assertEquals("one", read(second));
		activity.SendMessageToAll("end");
		assertEquals("end", read(first));
		assertEquals("end", read(second));

		// Stopping the activity closes both guest connections, so each read sees end of stream,
		// and it also releases the listening port.
		controller.pause().resume().stop();
		assertEquals(null, read(first));
		assertEquals(null, read(second));
		assertTrue("the host still listens", portFreed());
	}

	/** Listens on loopback at the group owner's port, as a guest's group owner does. */
	static ServerSocket listenAsOwner() throws IOException {
		ServerSocket owner = new ServerSocket();
		// Reuse lets the port be bound again while a just-closed connection on it is still
		// finishing its close.
		owner.setReuseAddress(true);
		// accept waits at most five seconds for the guest to connect.
		owner.setSoTimeout(5000);
		owner.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), P2PServerSocket.SERVER_PORT));
		return owner;
	}

	/** Whether the port can be bound again within five seconds: a closed listener leaves it a moment later. */
	static boolean portFreed() throws InterruptedException {
		// Binds and closes a listener every 10 ms; an IOException means the port is still taken.
		for (int i = 0; i < 500; i++) {
			try {
				listenAsOwner().close();
				return true;
			} catch (IOException e) {
				Thread.sleep(10);
			}
		}
		return false;
	}

	static WifiP2pDevice peer(String name, int status) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		// The name ends the address, so distinct names give distinct addresses.
		device.deviceAddress = "02:00:00:00:00:" + name;
		device.status = status;
		return device;
	}

	@Test
	public void guestFindsPeersConnectsAndTalksToTheOwner() throws Exception {
		// The owner listens before the activity starts, so the guest's connect finds the port
		// open. The finally block closes it whatever the outcome.
		ServerSocket owner = listenAsOwner();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			ShadowWifiDirect wifiDirect = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
			wifiDirect.setPeers(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Arrays.asList(
					peer("Alpha", WifiP2pDevice.AVAILABLE), peer("Beta", WifiP2pDevice.CONNECTED), peer("Gamma", WifiP2pDevice.INVITED)))));
			activity.StartP2PClient();

			// The enabled state is broadcast and delivered before FindPeers. The peers-changed
			// broadcast then leads MainActivity to read the peer list.
			activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
					.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
			ShadowLooper.idleMainLooper();
			activity.FindPeers();
			activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
			ShadowLooper.idleMainLooper();
			// Only Alpha and Gamma, available and invited, are reported, joined by *; the
			// connected Beta is left out.
			assertEquals(Collections.singletonList("Alpha*Gamma"), Sent.to("And_P2PPeersChanged"));

			activity.ConnectToPeer(0);
			WifiP2pInfo group = new WifiP2pInfo();
			group.groupFormed = true;
			group.groupOwnerAddress = InetAddress.getLoopbackAddress();
			// The formed group names this test's loopback address as owner, so after the
			// connection broadcast the guest connects to the listener above.
			wifiDirect.setGroup(group);
			NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED);
			activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
					.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
			ShadowLooper.idleMainLooper();

			// Blocks until MainActivity connects, or times out after five seconds.
			Socket guest = owner.accept();
			guest.setSoTimeout(5000);
			awaitSent("And_P2PConnected", 1);
			write(guest, "welcome");
			awaitSent("And_P2PMessageReceived", 1);
			// The owner is the guest's connection 0, so its message comes back as 0welcome.
			assertEquals("0welcome", Sent.to("And_P2PMessageReceived").get(0));
			activity.SendMessageToAll("thanks");
			assertEquals("thanks", read(guest));
			guest.close();
		} finally {
			owner.close();
		}
	}
}
