package com.sysavo;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the phone's RFCOMM link to the device, in the host (Robolectric); the phone's
 * Bluetooth stack is not rebuilt. Robolectric's own ShadowBluetoothSocket hands the app Java pipes,
 * and a pipe refuses every byte once the thread that last read from it has ended, so main's link
 * check, back on screen after a measuring screen's reader thread has ended, never hears the device
 * again. A phone's socket has no such tie to threads, and neither has a TCP connection: connect()
 * opens one on the loopback address, the app reads and writes its near end and the device stand-in
 * is joined to its far end. Named in robolectric.properties, so every socket the app opens is one.
 */
@Implements(BluetoothSocket.class)
public class RfcommLink extends ShadowBluetoothSocket {
	private Socket nearEnd;
	private Socket farEnd;
	private InputStream in;
	private OutputStream out;

	@Implementation
	protected void connect() throws IOException {
		super.connect();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			nearEnd = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			farEnd = server.accept();
		}
		// an RFCOMM link sends each write at once
		nearEnd.setTcpNoDelay(true);
		farEnd.setTcpNoDelay(true);
		in = nearEnd.getInputStream();
		out = nearEnd.getOutputStream();
	}

	/** The device's end: what the app writes arrives here, and what is written here reaches the app. */
	public Socket farEnd() {
		return farEnd;
	}

	@Implementation
	protected InputStream getInputStream() {
		return in;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return out;
	}

	/** Drops the link at both ends, as a closed RFCOMM link is gone for the device too. */
	@Implementation
	protected void close() throws IOException {
		super.close();
		if (nearEnd != null) {
			nearEnd.close();
			farEnd.close();
		}
	}
}
