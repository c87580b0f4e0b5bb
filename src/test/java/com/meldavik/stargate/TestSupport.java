package com.meldavik.stargate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

/**
 * Free loopback ports, and what the stand-ins print (they report each request they get on
 * System.out).
 */
public final class TestSupport {

	private static final StringBuffer PRINTED = new StringBuffer();

	static {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				PRINTED.append((char) b);
			}
		}, true));
	}

	private TestSupport() {}

	public static int mark() {
		return PRINTED.length();
	}

	public static String printedSince(int mark) {
		return PRINTED.substring(mark);
	}

	public static boolean awaitPrinted(int mark, String text, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!printedSince(mark).contains(text) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		return printedSince(mark).contains(text);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** A UDP port P such that P and P + 1 are free, as an RTP/RTCP pair. */
	public static int freeUdpPortPair() throws IOException {
		while (true) {
			try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
					DatagramSocket rtcp = new DatagramSocket(rtp.getLocalPort() + 1, InetAddress.getLoopbackAddress())) {
				return rtp.getLocalPort();
			} catch (SocketException | IllegalArgumentException e) {
				// taken: try another
			}
		}
	}
}
