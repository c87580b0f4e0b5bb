/*
 * Mutable holder for a response's status, headers and body; the protected constructors chain down
 * to defaults of an OK status, empty DefaultHttpHeaders and a null body.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class RtspServerResponse {

	private HttpResponseStatus status_;
	private HttpHeaders headers_;
	private Object body_;

	protected RtspServerResponse() {
		this(RtspResponseStatuses.OK);
	}

	protected RtspServerResponse(HttpResponseStatus status) {
		this(status, new DefaultHttpHeaders());
	}

	protected RtspServerResponse(HttpResponseStatus status, HttpHeaders headers) {
		this(status, headers, null);
	}

	protected RtspServerResponse(HttpResponseStatus status, HttpHeaders headers, Object body) {
		status_ = status;
		headers_ = headers;
		body_ = body;
	}

	public void setStatus(HttpResponseStatus status) {
		status_ = status;
	}

	public HttpResponseStatus status() {
		return status_;
	}

	public HttpHeaders headers() {
		return headers_;
	}

	/**
	 * The body is untyped: ResponseBuilder stores an SDP, parameters or text here and records
	 * which in Content-Type.
	 */
	public void setBody(Object body) {
		body_ = body;
	}

	public Object body() {
		return body_;
	}
}
