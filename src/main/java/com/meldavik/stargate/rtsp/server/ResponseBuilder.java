/*
 * Fluent builder that fills in one RtspServerResponse created up front: each method mutates that
 * object and returns the builder for chaining, and result() hands back that same instance. The
 * response starts with an OK status, empty headers and no body. The named helpers such as
 * transport or session go through header, which replaces any earlier value, while addHeaderValue
 * appends another value under the same name.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import net.sourceforge.obriza.SessionDescription;

public class ResponseBuilder {

	private RtspServerResponse result_;

	public ResponseBuilder() {
		result_ = new RtspServerResponse();
	}

	public ResponseBuilder status(HttpResponseStatus status) {
		result_.setStatus(status);
		return this;
	}

	public ResponseBuilder headers(HttpHeaders headers) {
		result_.headers().set(headers);
		return this;
	}

	public ResponseBuilder header(CharSequence name, Object value) {
		result_.headers().set(name, value);
		return this;
	}

	public ResponseBuilder addHeaderValue(CharSequence name, Object value) {
		result_.headers().add(name, value);
		return this;
	}

	public ResponseBuilder _public(Object value) {
		header("Public", value);
		return this;
	}

	public ResponseBuilder transport(Object value) {
		header("Transport", value);
		return this;
	}

	public ResponseBuilder location(Object value) {
		header("Location", value);
		return this;
	}

	public ResponseBuilder session(Object value) {
		header("Session", value);
		return this;
	}

	public ResponseBuilder rtpInfo(Object value) {
		header("RTP-Info", value);
		return this;
	}

	public ResponseBuilder contentBase(Object value) {
		header("Content-Base", value);
		return this;
	}

	/**
	 * Each body method also sets Content-Type, so calling a second one replaces both the body and
	 * its type.
	 */
	public ResponseBuilder body(SessionDescription sdp) {
		result_.setBody(sdp);
		header("Content-Type", "application/sdp");
		return this;
	}

	public ResponseBuilder parameters(Object params) {
		result_.setBody(params);
		header("Content-Type", "text/parameters");
		return this;
	}

	public ResponseBuilder text(String text) {
		result_.setBody(text);
		header("Content-Type", "application/text");
		return this;
	}

	public RtspServerResponse result() {
		return result_;
	}
}
