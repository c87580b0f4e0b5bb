package com.meldavik.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.application.Configuration;
import com.meldavik.stargate.relay.client.ZeroMQRelayClient;
import com.meldavik.stargate.rtsp.controller.RtspController;
import com.meldavik.stargate.rtsp.server.RtspServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;
import standin.RelayStandIn;

/**
 * Each job of the proxy through RtspServer, RtspController and ZeroMQRelayClient joined as
 * Application joins them, with the relay and device stand-ins as the hosts.
 */
public class ProxyTest {

	private static final int DEVICE_TIMEOUT = 120;

	private static RelayStandIn relay;
	private static DeviceStandIn device;
	private static RtspServer server;
	private static int proxyPort;
	private static int rtpPort;
	private static String uri;
	private static String deviceUri;
	/**
	 * Output position before start, so a test can search everything printed since the class began.
	 */
	private static int classMark;

	@BeforeClass
	public static void start() throws Exception {
		classMark = TestSupport.mark();
		Configuration config = new Configuration();
		config.server.port = proxyPort = TestSupport.freePort();
		config.zmq.port = TestSupport.freePort();
		relay = new RelayStandIn(config.zmq.port).start();
		int devicePort = TestSupport.freePort();
		rtpPort = TestSupport.freeUdpPortPair();
		device = new DeviceStandIn(devicePort, "127.0.0.1", rtpPort, DEVICE_TIMEOUT).start();
		// The path is the device's host:port followed by the stream name; the proxy forwards such
		// requests to deviceUri.
		uri = String.format("rtsp://127.0.0.1:%d/127.0.0.1:%d/stream1m", proxyPort, devicePort);
		deviceUri = String.format("rtsp://127.0.0.1:%d/stream1m", devicePort);

		server = new RtspServer(config.server, new RtspController(new ZeroMQRelayClient(config.zmq)));
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		// Waits until the server reports it is running, so the first test does not connect before
		// it listens.
		while (!server.isRunning()) {
			Thread.sleep(20);
		}
	}

	@AfterClass
	public static void stop() throws IOException {
		server.shutdown();
		device.close();
		relay.close();
	}

	@Test
	public void optionsIsForwardedOnceAndAddsGetParameter() throws Exception {
		int mark = TestSupport.mark();
		try (Client client = new Client()) {
			// Two OPTIONS with different CSeq values each get their own CSeq echoed. The count
			// below shows that only one reached the device, so the second was answered without
			// forwarding, with GET_PARAMETER added to Public.
			for (int cseq = 1; cseq <= 2; cseq++) {
				Response response = client.send(request("OPTIONS"), "CSeq: " + cseq);
				assertEquals(200, response.status);
				assertEquals(String.valueOf(cseq), response.headers.get("cseq"));
				assertEquals("OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER", response.headers.get("public"));
			}
		}
		assertEquals(1, count(TestSupport.printedSince(mark), "OPTIONS " + deviceUri));
	}

	@Test
	public void describeAnswersUnicastSdpWithProxyContentBase() throws Exception {
		try (Client client = new Client()) {
			Response response = client.send(request("DESCRIBE"), "CSeq: 3");
			assertEquals(200, response.status);
			assertEquals(uri, response.headers.get("content-base"));
			assertTrue(response.body, response.body.startsWith("v=0\r\n"));
			assertEquals(2, count(response.body, "c=IN IP4 0.0.0.0\r\n"));
			assertTrue(response.body, response.body.contains("m=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:96 H264/90000\r\n"));
		}
	}

	@Test
	public void setupAnswersUnicastAndRelaysBothPortsUnderOneToken() throws Exception {
		int clientPort = TestSupport.freeUdpPortPair();
		// The RTCP receiver binds clientPort + 1 before SETUP, so the relayed packet has somewhere
		// to land.
		try (Client client = new Client(); DatagramSocket rtcpReceiver = new DatagramSocket(clientPort + 1, InetAddress.getLoopbackAddress())) {
			int mark = TestSupport.mark();
			Response response = client.send(request("SETUP"), "CSeq: 4",
					String.format("Transport: RTP/AVP;unicast;client_port=%d-%d", clientPort, clientPort + 1));
			assertEquals(200, response.status);
			// server_port is the device's RTP pair followed by the client's pair; e.g. rtpPort
			// 40000 and clientPort 50000 give server_port=40000-40001 and client_port=50000-50001.
			assertEquals(String.format("RTP/AVP;unicast;server_port=%d-%d;ttl=1;client_port=%d-%d", rtpPort, rtpPort + 1, clientPort, clientPort + 1),
					response.headers.get("transport"));
			// A 36-character id of hex digits and dashes, then the device's timeout.
			assertTrue(response.headers.get("session"), response.headers.get("session").matches("[0-9a-f-]{36};timeout=" + DEVICE_TIMEOUT));

			// The relay timeout is the device's session timeout + 3 s, in ms.
			String printed = TestSupport.printedSince(mark);
			// With a 120 s device timeout this is 123000. The RTP pair's params end there, while
			// the RTCP pair's are followed by token, so both pairs are relayed as separate pipes.
			assertTrue(printed, printed.contains(String.format("\"port1\":%d,\"port2\":%d,\"timeout\":%d}}", rtpPort, clientPort, (DEVICE_TIMEOUT + 3) * 1000)));
			assertTrue(printed, printed.contains(String.format("\"port1\":%d,\"port2\":%d,\"timeout\":%d,\"token\":", rtpPort + 1, clientPort + 1, (DEVICE_TIMEOUT + 3) * 1000)));

			rtcpReceiver.setSoTimeout(5000);
			try (DatagramSocket deviceSender = new DatagramSocket()) {
				// One byte sent to the device's RTCP port must come out at the client's RTCP port
				// through the relay.
				deviceSender.send(new DatagramPacket(new byte[] {7}, 1, InetAddress.getLoopbackAddress(), rtpPort + 1));
			}
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			rtcpReceiver.receive(packet);
			assertEquals(7, packet.getData()[0]);

			// A single client port: RTCP goes to the next one up.
			response = client.send(request("SETUP"), "CSeq: 5", "Transport: RTP/AVP;unicast;client_port=" + clientPort);
			assertEquals(200, response.status);
			assertTrue(response.headers.get("transport"), response.headers.get("transport").endsWith(String.format(";client_port=%d-%d", clientPort, clientPort + 1)));
		}
	}

	@Test
	public void playRefreshesTheSessionAndPointsRtpInfoAtTheProxy() throws Exception {
		try (Client client = new Client()) {
			String session = setup(client);
			int mark = TestSupport.mark();
			Response response = client.send(request("PLAY"), "CSeq: 5", "Session: " + session);
			assertEquals(200, response.status);
			assertEquals(session, response.headers.get("session"));
			// RTP-Info must name the proxy URI, not the device's, followed by a seq parameter.
			assertTrue(response.headers.get("rtp-info"), response.headers.get("rtp-info").startsWith("url=" + uri + ";seq="));
			assertTrue(TestSupport.printedSince(mark).contains("Refresh {\"params\":{\"token\":"));
		}
		// The device session outlives the SETUP: the first health check comes one interval later.
		assertFalse(TestSupport.printedSince(classMark).contains("TEARDOWN " + deviceUri));
	}

	@Test
	public void getParameterRefreshesTheSessionAndIsForwarded() throws Exception {
		try (Client client = new Client()) {
			String session = setup(client);
			int mark = TestSupport.mark();
			Response response = client.send(request("GET_PARAMETER"), "CSeq: 6", "Session: " + session);
			assertEquals(200, response.status);
			assertEquals(session, response.headers.get("session"));
			String printed = TestSupport.printedSince(mark);
			assertTrue(printed, printed.contains("Refresh {\"params\":{\"token\":"));
			assertTrue(printed, printed.contains("GET_PARAMETER " + deviceUri));
		}
	}

	@Test
	public void teardownRemovesTheRelayGroupAndTheSession() throws Exception {
		try (Client client = new Client()) {
			int mark = TestSupport.mark();
			String session = setup(client);
			// The first token printed after the mark, during setup, is the one TEARDOWN must
			// remove.
			Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(TestSupport.printedSince(mark));
			assertTrue(token.find());

			assertEquals(200, client.send(request("TEARDOWN"), "CSeq: 7", "Session: " + session).status);
			assertTrue(TestSupport.printedSince(mark).contains("RemoveGroup {\"params\":{\"token\":\"" + token.group(1) + "\"}}"));
			// After TEARDOWN the session is unknown, so PLAY with it gets 500.
			assertEquals(500, client.send(request("PLAY"), "CSeq: 8", "Session: " + session).status);
		}
	}

	@Test
	public void errorsAreAnsweredWithTheirStatusAndCloseTheConnection() throws Exception {
		// Each row is the expected status, the request line, then headers. PAUSE gets 405, a
		// request with no CSeq gets 456, RTSP/2.0 gets 505 and an unknown session gets 500.
		String[][] requests = {
				{"405", request("PAUSE"), "CSeq: 9"},
				{"456", request("OPTIONS")},
				{"505", "OPTIONS " + uri + " RTSP/2.0", "CSeq: 9"},
				{"500", request("PLAY"), "CSeq: 9", "Session: unknown"},
		};
		for (String[] request : requests) {
			try (Client client = new Client()) {
				Response response = client.send(request[1], Arrays.copyOfRange(request, 2, request.length));
				assertEquals(request[1], Integer.parseInt(request[0]), response.status);
				// CSeq is echoed only when the request had one; the two-element row has none.
				assertEquals(request.length > 2 ? "9" : null, response.headers.get("cseq"));
				// End of stream on the next read shows that the proxy closed the connection after
				// answering.
				assertTrue(request[1], client.isClosedByProxy());
			}
		}
	}

	@Test
	public void aDeviceSessionTornDownByTheHealthCheckIsSetUpAgain() throws Exception {
		// A separate device on its own port, so this test's teardowns and health checks leave the
		// shared device alone.
		int devicePort = TestSupport.freePort();
		String shortUri = String.format("rtsp://127.0.0.1:%d/127.0.0.1:%d/stream1m", proxyPort, devicePort);
		String shortDeviceUri = String.format("rtsp://127.0.0.1:%d/stream1m", devicePort);
		// A 2 s device timeout: the health check runs every second.
		try (DeviceStandIn shortDevice = new DeviceStandIn(devicePort, "127.0.0.1", TestSupport.freeUdpPortPair(), 2).start();
				Client client = new Client()) {
			String session = setup(client, shortUri);
			assertEquals(200, client.send("PLAY " + shortUri + " RTSP/1.0", "CSeq: 2", "Session: " + session).status);
			int mark = TestSupport.mark();
			// The client TEARDOWN is answered, and the await then waits for the health check to
			// tear the session down on the device itself.
			assertEquals(200, client.send("TEARDOWN " + shortUri + " RTSP/1.0", "CSeq: 3", "Session: " + session).status);
			assertTrue(TestSupport.awaitPrinted(mark, "TEARDOWN " + shortDeviceUri, 10000));

			mark = TestSupport.mark();
			session = setup(client, shortUri);
			assertEquals(200, client.send("PLAY " + shortUri + " RTSP/1.0", "CSeq: 4", "Session: " + session).status);
			String printed = TestSupport.printedSince(mark);
			// The second SETUP reaches the device with no session ("-"), and the following PLAY
			// carries the new session the device gave.
			assertTrue(printed, printed.contains("SETUP " + shortDeviceUri + " Session: -"));
			assertTrue(printed, Pattern.compile("PLAY " + Pattern.quote(shortDeviceUri) + " Session: [0-9a-f]+").matcher(printed).find());
		}
	}

	private static String request(String method) {
		// Request line aimed at the shared proxy URI.
		return method + " " + uri + " RTSP/1.0";
	}

	private static String setup(Client client) throws IOException {
		return setup(client, uri);
	}

	private static String setup(Client client, String target) throws IOException {
		int clientPort = TestSupport.freeUdpPortPair();
		Response response = client.send("SETUP " + target + " RTSP/1.0", "CSeq: 1",
				String.format("Transport: RTP/AVP;unicast;client_port=%d-%d", clientPort, clientPort + 1));
		assertEquals(200, response.status);
		// Drops the ";timeout=..." suffix, leaving the id that later requests send back.
		return response.headers.get("session").split(";")[0];
	}

	private static int count(String text, String part) {
		int count = 0;
		// Overlapping matches count too, since the search resumes one character after each hit.
		for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) {
			count++;
		}
		return count;
	}

	/** One RTSP connection to the proxy, one request at a time. */
	static class Client implements AutoCloseable {

		/**
		 * Fields initialise in order, so the socket is connected before reader wraps its stream.
		 */
		private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort);
		private final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

		Client() throws IOException {
			// A 15 s read timeout makes a missing answer fail the test instead of hanging it.
			socket.setSoTimeout(15000);
		}

		Response send(String requestLine, String... headers) throws IOException {
			StringBuilder request = new StringBuilder(requestLine).append("\r\n");
			for (String header : headers) {
				request.append(header).append("\r\n");
			}
			OutputStream out = socket.getOutputStream();
			out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.flush();

			Response response = new Response();
			// The status is the second word, e.g. "RTSP/1.0 200 OK" gives 200.
			response.status = Integer.parseInt(reader.readLine().split(" ")[1]);
			for (String line = reader.readLine(); !line.isEmpty(); line = reader.readLine()) {
				String[] header = line.split(":", 2);
				// Names are lowercased so lookups match whatever case the proxy used; a repeated
				// name keeps its last value.
				response.headers.put(header[0].trim().toLowerCase(), header[1].trim());
			}
			// The body is read as Content-Length chars, which matches the byte count for the ASCII
			// text these tests receive.
			char[] body = new char[Integer.parseInt(response.headers.getOrDefault("content-length", "0"))];
			// read may return fewer chars than asked, so the loop repeats until the array is full.
			for (int read = 0; read < body.length; read += reader.read(body, read, body.length - read)) {}
			response.body = new String(body);
			return response;
		}

		boolean isClosedByProxy() throws IOException {
			return reader.read() == -1;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	static class Response {
		int status;
		Map<String, String> headers = new HashMap<String, String>();
		String body;
	}
}
