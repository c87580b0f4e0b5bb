package com.meldavik.stargate.rtsp;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import net.sourceforge.obriza.SessionDescription;

public class ResponseBuilder {

	private RtspResponse result_;

	public ResponseBuilder(HttpResponseStatus status) {
		result_ = new RtspResponse(status);
	}

	/**
	 * Starts from a deep copy of <code>response</code>: headers and content are copied, so changes
	 * to the result never reach the original (a cached answer, for one).
	 */
	public ResponseBuilder(RtspResponse response) {
		result_ = new RtspResponse(response.status(), response.headers().copy(), response.content().clone());
	}

	public ResponseBuilder body(SessionDescription sdp) {
		result_.setContent(sdp);
		return this;
	}

	public ResponseBuilder text(String text) {
		result_.setContent(text.getBytes(CharsetUtil.UTF_8));
		result_.headers().set("Content-Type", "application/text");
		return this;
	}

	public RtspResponse result() {
		return result_;
	}
}
