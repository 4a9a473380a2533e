/*
 * Accepts TCP connections on a fixed port and runs each one as a P2PClientConnect on a ten-thread
 * pool, with all of them sharing one Handler. connect() must bind the socket before start(), and
 * close() stops the accept loop.
 */
package com.brarenor.uxlib.P2P;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class P2PServerSocket extends Thread {
	public static final int SERVER_PORT = 4545;

	private static final int THREAD_COUNT = 10;
	private static final int KEEP_ALIVE_TIME = 15;

	private ServerSocket socket = null;
	private Handler handler;
	private ThreadPoolExecutor ThreadPool = null;

	public P2PServerSocket(Handler _handler) {
		this.handler = _handler;
		// Because the core and maximum sizes are equal, the pool keeps ten threads, and any
		// further connections wait in the unbounded queue.
		ThreadPool = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT,
				KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	public boolean connect() {

		try {
			socket = new ServerSocket();
			// This must come before bind so that the port can be rebound while old connections
			// linger in TIME_WAIT.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(SERVER_PORT));
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	@Override
	public void run() {
		Socket client;
		try {
			while (true) {
				client = socket.accept();
				P2PClientConnect connect = new P2PClientConnect(client,
						handler);
				ThreadPool.execute(connect);
			}
		} catch (IOException e) {
			// This is also reached when close() shuts the socket from another thread, which makes
			// accept throw.
			close();
		}
	}

	public void close() {
		try {
			if (socket != null)
				if (socket.isClosed() == false)
					socket.close();
		} catch (IOException e) {
			
		}

		// Interrupts running connection tasks and discards queued ones.
		ThreadPool.shutdownNow();
	}
}
