/*
 * Reads a connected socket on its own thread and posts what arrives to an Android Handler. run()
 * opens both streams, sets isConnected and posts CC_START with this object as obj. It then reads
 * up to 10 KiB at a time and posts CC_MESSAGE with the byte count as arg1, index as arg2 and the
 * bytes as obj. End of stream or an I/O error ends the loop, and the socket is closed. write()
 * sends only once run() has obtained the output stream; before that it returns true without
 * sending anything.
 */
package com.brarenor.uxlib.P2P;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class P2PClientConnect implements Runnable {

	private InputStream iStream;
	private OutputStream oStream;

	private Socket socket = null;
	private Handler handler;
	/**
	 * Assigned from outside this class and echoed as arg2 of each CC_MESSAGE so the receiver can
	 * tell connections apart.
	 */
	public int index;
	public boolean isConnected;

	public static final int CC_START = 1000;
	public static final int CC_MESSAGE = 1001;

	public P2PClientConnect(Socket socket, Handler handler) {
		this.socket = socket;
		this.handler = handler;
		this.isConnected = false;

	}

	public Socket getSocket() {
		return socket;
	}

	public void close() {
		if (socket != null) {
			// Close is attempted only on a socket that has connected.
			if (socket.isConnected()) {
				try {
					socket.close();
				} catch (IOException e) {

				}
			}
		}
	}

	@Override
	public void run() {
		try {
			iStream = socket.getInputStream();
			oStream = socket.getOutputStream();

			byte[] buffer = new byte[1024 * 10];
			int bytes;
			isConnected = true;
			handler.obtainMessage(CC_START, this).sendToTarget();

			while (true) {
				try {
					bytes = iStream.read(buffer);
					if (bytes == -1) {
						isConnected = false;
						break;
					} else {

						// The bytes are copied because the shared buffer is overwritten by the
						// next read.
						handler.obtainMessage(CC_MESSAGE, bytes, index, Arrays.copyOf(buffer, bytes))
								.sendToTarget();
					}
				} catch (IOException e) {
					isConnected = false;
					break;
				}
			}

		} catch (IOException e) {
			isConnected = false;
			e.printStackTrace();

		} finally {
			// Runs on every exit path, so isConnected ends false whether the stream ended or
			// failed.
			isConnected = false;
			Log.e("P2P", "client socket close");
			try {
				socket.close();
			} catch (IOException e) {
				Log.e("P2P", "Socket Close Error", e);
			}
		}
	}

	/**
	 * Returns false only on a write error; when the stream is not open yet it returns true.
	 */
	public boolean write(String str) {
		try {
			if (oStream != null) {
				oStream.write(str.getBytes());
				oStream.flush();
			}
		} catch (IOException e) {
			Log.e("P2P", "Socket Write Error", e);
			return false;
		}
		return true;
	}

}
