/*
 * Holds one RTSP request as a mutable value. The method is fixed at construction, and the URI is
 * set there but can be replaced later. Headers live in a Netty header map, and the body is a byte
 * array that starts empty. A free-form attribute map carries data along with the request, and
 * toString never prints it. toString renders the request in RTSP/1.0 form: request line, headers,
 * a blank line, then the body decoded as UTF-8.
 */
package com.meldavik.stargate.rtsp;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.CharsetUtil;

import java.net.URI;
import java.util.Map;
import java.util.HashMap;

/**
 * An RTSP request, as received from a client or sent to a device. The content is held as bytes so
 * the request outlives the Netty buffer it was read from.
 */
public class RtspRequest {

	private final HttpMethod method;
	private URI uri;
	private final HttpHeaders headers = new DefaultHttpHeaders();
	/**
	 * Starts as an empty array, not null, so content().length and toString work before any
	 * setContent call.
	 */
	private byte[] content = new byte[0];
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public RtspRequest(HttpMethod method, URI uri) {
		this.method = Preconditions.checkNotNull(method);
		this.uri = Preconditions.checkNotNull(uri);
	}

	public HttpMethod method() {
		return method;
	}

	public String methodAsString() {
		return method.name();
	}

	public URI uri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = Preconditions.checkNotNull(uri);
	}

	public HttpHeaders headers() {
		return headers;
	}

	public void setHeaders(HttpHeaders headers) {
		// Netty's set(HttpHeaders) clears this request's own headers and copies in each entry of
		// the argument; the argument itself is not kept.
		this.headers.set(headers);
	}

	public void setHeader(String name, Object value) {
		headers.set(name, value);
	}

	public Optional<String> getSession() {
		return Optional.fromNullable(headers.get("Session"));
	}

	public Optional<String> getTransport() {
		return Optional.fromNullable(headers.get("Transport"));
	}

	public byte[] content() {
		return content;
	}

	/**
	 * Copies the readable bytes of the buffer; the buffer itself is left untouched.
	 */
	public void setContent(ByteBuf content) {
		// Sized to readableBytes, so a buffer with nothing left to read gives an empty array.
		byte[] bytes = new byte[content.readableBytes()];
		content.getBytes(content.readerIndex(), bytes);
		this.content = bytes;
	}

	public Optional<Object> getAttribute(String name) {
		return Optional.fromNullable(attributes.get(name));
	}

	/**
	 * A null value is stored as null, which getAttribute then reports as absent.
	 */
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.format("%s %s RTSP/1.0\r\n", method, uri));
		for (Map.Entry<String, String> header : headers) {
			text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		return text.append("\r\n").append(new String(content, CharsetUtil.UTF_8)).toString();
	}
}
