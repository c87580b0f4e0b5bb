package com.meldavik.stargate.rtsp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.net.HostAndPort;
import com.meldavik.stargate.TestSupport;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.server.RtspServerException;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.URI;

import org.junit.Test;

import standin.DeviceStandIn;

public class CacheMissHandlerTest {

	@Test
	public void optionsAndDescribeAreForwardedAndOtherMethodsAreNotImplemented() throws Exception {
		int port = TestSupport.freePort();
		HostAndPort endpoint = HostAndPort.fromParts("127.0.0.1", port);
		CacheMissHandler handler = new CacheMissHandler(new ControllerContext(null));
		try (DeviceStandIn device = new DeviceStandIn(port, "127.0.0.1", 5000, 60).start()) {
			RtspResponse options = handler.handleCacheMiss(Pair.createPair(endpoint, RtspMethods.OPTIONS), request(RtspMethods.OPTIONS, port));
			assertEquals(200, options.status().code());
			assertEquals("OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN", options.getPublic().get());

			RtspResponse describe = handler.handleCacheMiss(Pair.createPair(endpoint, RtspMethods.DESCRIBE), request(RtspMethods.DESCRIBE, port));
			// The DESCRIBE body must parse as SDP and hold exactly one media description.
			assertEquals(1, describe.contentAsSDP().getMediaDescriptionsCount());

			try {
				handler.handleCacheMiss(Pair.createPair(endpoint, RtspMethods.SETUP), request(RtspMethods.SETUP, port));
				// This line is reached only if SETUP returns normally instead of throwing.
				fail("SETUP is not handled on a cache miss");
			} catch (RtspServerException e) {
				// generate() builds the response that the exception stands for, so the status is
				// checked without a server.
				assertEquals(501, e.generate().status().code());
			}
		}
	}

	private static RtspRequest request(HttpMethod method, int port) {
		// The proxy's own port 5544 is fixed here, and the device's host:port follows it as the
		// first path segment.
		return new RtspRequest(method, URI.create("rtsp://127.0.0.1:5544/127.0.0.1:" + port + "/stream1m"));
	}
}
