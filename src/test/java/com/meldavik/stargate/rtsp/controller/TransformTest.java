package com.meldavik.stargate.rtsp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.nio.charset.StandardCharsets;

import net.sourceforge.obriza.SDPParseException;

import org.junit.Test;

public class TransformTest {

	private static final String PROXY_URI = "rtsp://127.0.0.1:5544/127.0.0.1:8554/stream1m";

	/**
	 * The fields appear in the order SessionDescription.toString writes them, so a reserialized
	 * description can equal the expected text exactly. After each m= line, only i, c, b, k and a
	 * fields are accepted.
	 */
	private static final String CAMERA_SDP = "v=0\r\n"
			+ "o=- 1 1 IN IP4 127.0.0.1\r\n"
			+ "s=Stream\r\n"
			+ "i=Front door\r\n"
			+ "c=IN IP4 234.0.0.1/1\r\n"
			+ "t=0 0\r\n"
			+ "a=control:*\r\n"
			+ "a=range:npt=0-\r\n"
			+ "m=video 5000 RTP/AVP 96\r\n"
			+ "c=IN IP4 234.0.0.1/1\r\n"
			+ "b=AS:512\r\n"
			+ "a=rtpmap:96 H264/90000\r\n"
			+ "a=control:trackID=1\r\n"
			+ "m=audio 5002 RTP/AVP 0\r\n"
			+ "c=IN IP4 234.0.0.1/1\r\n"
			+ "b=AS:64\r\n"
			+ "a=control:trackID=2\r\n";

	@Test
	public void describeResponseRewritesTheSdpForUnicastAndKeepsTheRest() throws Exception {
		RtspResponse response = response(CAMERA_SDP);
		Transform.describeResponse(PROXY_URI, response);

		assertEquals(PROXY_URI, response.headers().get("Content-Base"));
		// The expected text is derived from the fixture by three replacements, so any other change
		// to the SDP fails the comparison.
		String expected = CAMERA_SDP.replace("c=IN IP4 234.0.0.1/1", "c=IN IP4 0.0.0.0")
				.replace("m=video 5000", "m=video 0").replace("m=audio 5002", "m=audio 0");
		assertEquals(expected, new String(response.content(), StandardCharsets.UTF_8));
	}

	@Test
	public void describeResponseRejectsAnSdpWithABadLine() throws Exception {
		try {
			// The line "x" has no '=' at index 1, so the parser treats its type as unknown and
			// throws.
			Transform.describeResponse(PROXY_URI, response(CAMERA_SDP + "x\r\n"));
			fail();
		} catch (SDPParseException e) {
			// expected
		}
	}

	@Test
	public void playResponsePointsTheUrlOfEachStreamAtTheProxy() throws Exception {
		RtspResponse response = response("");
		response.headers().set("RTP-Info", "url=rtsp://127.0.0.1:8554/stream1m/trackID=1;seq=1;rtptime=10,"
				+ "url=rtsp://127.0.0.1:8554/stream1m/trackID=2;seq=2;rtptime=20");
		// Only the authority and path before "/trackID=" change; seq and rtptime stay as given.
		Transform.playResponse(PROXY_URI, response);
		assertEquals(String.format("url=%s/trackID=1;seq=1;rtptime=10,url=%s/trackID=2;seq=2;rtptime=20", PROXY_URI, PROXY_URI),
				response.headers().get("RTP-Info"));
	}

	@Test
	public void setupResponseGivesTheClientItsOwnSessionId() throws Exception {
		RtspResponse response = response("");
		response.headers().set("Session", "1234.abc_9;timeout=60");
		// The device id "1234.abc_9" gives way to "client", while ";timeout=60" is kept.
		Transform.setupResponse(response, Pair.createPair(8000, 8001), "client");
		assertEquals("client;timeout=60", response.headers().get("Session"));
	}

	/**
	 * Builds an OK response with empty headers and the given text as its UTF-8 body.
	 */
	private static RtspResponse response(String sdp) {
		return new RtspResponse(RtspResponseStatuses.OK, new DefaultHttpHeaders(), sdp.getBytes(StandardCharsets.UTF_8));
	}
}
