package com.meldavik.stargate.rtsp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.net.HostAndPort;
import com.meldavik.stargate.TestSupport;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.client.RtspClientException;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.URI;

import org.junit.Test;

import standin.DeviceStandIn;

public class DeviceConnectionTest {

	@Test
	public void healthCheckKeepsTheDeviceSessionWhileAClientUsesItThenTearsItDown() throws Exception {
		int port = TestSupport.freePort();
		try (DeviceStandIn device = new DeviceStandIn(port, "127.0.0.1", 5000, 30).start()) {
			HostAndPort endpoint = HostAndPort.fromParts("127.0.0.1", port);
			ControllerContext context = new ControllerContext(null);
			DeviceConnection connection = new DeviceConnection(endpoint, context);

			RtspRequest setup = new RtspRequest(RtspMethods.SETUP, URI.create("rtsp://127.0.0.1:" + port + "/stream1m"));
			setup.setHeader("Transport", "RTP/AVP;multicast;client_port=6000-6001");
			RtspResponse response = connection.sendRequest(setup);
			// CSeq 1 shows that SETUP is the first request sent on this connection.
			assertEquals("1", response.headers().get("CSeq"));
			String session = connection.getSessionId().get();
			assertEquals(30, connection.getSessionTimeout());

			// A registered client session for this endpoint is what makes the next health check
			// keep the device session.
			context.registerClientSessionIdForDevice(endpoint, "client");
			// The mark is taken before both health checks, so the later TEARDOWN search also scans
			// the GET_PARAMETER output.
			int mark = TestSupport.mark();
			connection.sendConnectionHealthCheck();
			assertTrue(TestSupport.printedSince(mark).contains("GET_PARAMETER rtsp://127.0.0.1:" + port + "/stream1m Session: " + session));
			assertTrue(connection.getSessionId().isPresent());

			// With no client session left for the endpoint, the next health check tears the device
			// session down.
			context.unregisterClientSessionForDevice(endpoint, "client");
			connection.sendConnectionHealthCheck();
			assertTrue(TestSupport.printedSince(mark).contains("TEARDOWN rtsp://127.0.0.1:" + port + "/stream1m Session: " + session));
			assertFalse(connection.getSessionId().isPresent());
			connection.disconnect();
		}
	}

	@Test
	public void aDeviceThatWentAwayIsReconnectedOnTheNextRequest() throws Exception {
		int port = TestSupport.freePort();
		URI uri = URI.create("rtsp://127.0.0.1:" + port + "/stream1m");
		DeviceConnection connection = new DeviceConnection(HostAndPort.fromParts("127.0.0.1", port), new ControllerContext(null));
		try (DeviceStandIn device = new DeviceStandIn(port, "127.0.0.1", 5000, 30).start()) {
			assertEquals(200, connection.sendRequest(new RtspRequest(RtspMethods.OPTIONS, uri)).status().code());
		}
		Thread.sleep(200);
		try {
			connection.sendRequest(new RtspRequest(RtspMethods.OPTIONS, uri));
			fail("the device is gone");
		} catch (RtspClientException e) {
			// expected
		}
		try (DeviceStandIn device = new DeviceStandIn(port, "127.0.0.1", 5000, 30).start()) {
			assertEquals(200, connection.sendRequest(new RtspRequest(RtspMethods.OPTIONS, uri)).status().code());
		}
		connection.disconnect();
	}
}
