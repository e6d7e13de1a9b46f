/*
 * Bytes are read only when available() reports some and are built up in pending until a "\r". Each
 * finished command is logged and, if answer() holds bytes for that exact text, answered at once;
 * bytes after the last "\r" wait for more input. Queued send() bytes go out on the same thread
 * once their wall-clock time is reached.
 */
package com.sysavo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the measuring device at the far end of the Bluetooth link; the device itself is not
 * rebuilt. It is joined to the streams of the far end of the link stand-in RfcommLink (a loopback
 * TCP connection), keeps every command that the app writes (each ends in "\r"), answers a command
 * with the bytes that its caller set for it and sends bytes when its caller asks. Every byte it
 * sends comes from its caller: it answers nothing it was not given, so "newfun..." unlocks nothing.
 * One thread of its own does all the reading and writing; it polls available() so that it can
 * also send what is due at the time its caller set.
 */
public class MeasuringDevice {
	private final InputStream fromApp;
	private final OutputStream toApp;
	private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
	private final List<String> commands = new ArrayList<>();
	private final List<Object[]> outgoing = new ArrayList<>();
	private final StringBuilder pending = new StringBuilder();
	private volatile boolean running = true;

	public MeasuringDevice(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		Thread thread = new Thread(this::run, "MeasuringDevice");
		thread.setDaemon(true);
		thread.start();
	}

	/** From now on the device answers command (with its "\r") with bytes; null: no answer. */
	public void answer(String command, byte[] bytes) {
		if (bytes == null) {
			answers.remove(command);
		} else {
			answers.put(command, bytes);
		}
	}

	/** Sends bytes to the app once afterMillis have passed. */
	public void send(byte[] bytes, long afterMillis) {
		synchronized (outgoing) {
			outgoing.add(new Object[] { System.currentTimeMillis() + afterMillis, bytes });
		}
	}

	/** The commands received so far, in order. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** Waits up to two seconds for command to arrive; true when it has. */
	public boolean waitFor(String command) throws InterruptedException {
		for (int i = 0; i < 400 && !commands().contains(command); i++) {
			Thread.sleep(5);
		}
		return commands().contains(command);
	}

	public void close() {
		running = false;
	}

	private void run() {
		byte[] buffer = new byte[1024];
		while (running) {
			try {
				if (fromApp.available() > 0) {
					int n = fromApp.read(buffer);
					for (int i = 0; i < n; i++) {
						pending.append((char) (buffer[i] & 0xFF));
						if (buffer[i] == '\r') {
							received(pending.toString());
							pending.setLength(0);
						}
					}
				}
				sendDue();
			} catch (IOException e) {
				// the app closed its side; keep going until closed, as a device stays switched on
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void received(String command) throws IOException {
		synchronized (commands) {
			commands.add(command);
		}
		byte[] bytes = answers.get(command);
		if (bytes != null) {
			write(bytes);
		}
	}

	private void sendDue() throws IOException {
		List<byte[]> due = new ArrayList<>();
		synchronized (outgoing) {
			for (int i = 0; i < outgoing.size(); i++) {
				if ((Long) outgoing.get(i)[0] <= System.currentTimeMillis()) {
					due.add((byte[]) outgoing.remove(i--)[1]);
				}
			}
		}
		for (byte[] bytes : due) {
			write(bytes);
		}
	}

	private void write(byte[] bytes) throws IOException {
		toApp.write(bytes);
		toApp.flush();
	}
}
