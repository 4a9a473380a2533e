/*
 * Thread that opens a TCP connection to the group owner on P2PServerSocket.SERVER_PORT with a
 * 5-second timeout. It then runs a P2PClientConnect for that socket on a new thread. On failure
 * the socket is closed.
 */
package com.brarenor.uxlib.P2P;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class P2PClientSocket extends Thread {

	private Handler handler;
	private InetAddress address;
	private int index;
	private P2PClientConnect connect;

	public P2PClientSocket(Handler handler, InetAddress groupOwnerAddress,
			int index) {
		this.handler = handler;
		this.address = groupOwnerAddress;
		this.index = index;
	}

	@Override
	public void run() {
		Socket socket = new Socket();
		try {
			// Created before connecting, so getConnect returns an object even when the connection
			// then fails.
			connect = new P2PClientConnect(socket, handler);
			
			// Binding to null picks an ephemeral local address and port.
			socket.bind(null);
			socket.connect(new InetSocketAddress(address.getHostAddress(), P2PServerSocket.SERVER_PORT),
					5000);

			new Thread(connect).start();

		} catch (IOException e) {
			Log.d("P2P", "end client socket");
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public P2PClientConnect getConnect() {
		return connect;
	}

}
