/*
 * Holds one RTSP response: a status, a header map that is either passed in or created empty, and a
 * body as bytes. The Session, Transport and Public headers can be read as Optionals. The body can
 * be set from raw bytes through the package-private setter that ResponseBuilder uses, or from an
 * SDP session description, which also sets Content-Type. contentAsSDP parses that body back.
 * toString renders the status line, headers, a blank line and the UTF-8 body.
 */
package com.meldavik.stargate.rtsp;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.util.Map;

import net.sourceforge.obriza.SDPException;
import net.sourceforge.obriza.SDPFactory;
import net.sourceforge.obriza.SessionDescription;

/**
 * An RTSP response, as answered by a device or sent to a client. The content is held as bytes;
 * ServerHandler writes them and their length.
 */
public class RtspResponse {

	private HttpResponseStatus status;
	private final HttpHeaders headers;
	private byte[] content;

	public RtspResponse(HttpResponseStatus status) {
		this(status, new DefaultHttpHeaders(), new byte[0]);
	}

	/**
	 * No argument may be null. The header map and the array are kept as given, not copied, so the
	 * caller and this response share them.
	 */
	public RtspResponse(HttpResponseStatus status, HttpHeaders headers, byte[] content) {
		this.status = Preconditions.checkNotNull(status);
		this.headers = Preconditions.checkNotNull(headers);
		this.content = Preconditions.checkNotNull(content);
	}

	public HttpResponseStatus status() {
		return status;
	}

	public HttpHeaders headers() {
		return headers;
	}

	public Optional<String> getHeader(String name) {
		return Optional.fromNullable(headers.get(name));
	}

	public Optional<String> getSession() {
		return getHeader("Session");
	}

	/**
	 * set replaces any existing Session header rather than adding a second one.
	 */
	public void setSession(String session) {
		headers.set("Session", session);
	}

	public Optional<String> getTransport() {
		return getHeader("Transport");
	}

	public Optional<String> getPublic() {
		return getHeader("Public");
	}

	public void setPublic(String methods) {
		headers.set("Public", methods);
	}

	/**
	 * False for the zero-length body that the one-argument constructor starts with.
	 */
	public boolean hasContent() {
		return content.length > 0;
	}

	public byte[] content() {
		return content;
	}

	void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Throws SDPException when the body, decoded as UTF-8, is not a session description the parser
	 * accepts.
	 */
	public SessionDescription contentAsSDP() throws SDPException {
		return SDPFactory.parseSessionDescription(new String(content, CharsetUtil.UTF_8));
	}

	public void setContent(SessionDescription sdp) {
		// The body is the description's text at the time of this call, so later changes to sdp do
		// not reach it.
		content = sdp.toString().getBytes(CharsetUtil.UTF_8);
		headers.set("Content-Type", "application/sdp");
	}

	@Override
	public String toString() {
		// The status prints as code and reason phrase, e.g. "RTSP/1.0 200 OK".
		StringBuilder text = new StringBuilder(String.format("RTSP/1.0 %s\r\n", status));
		for (Map.Entry<String, String> header : headers) {
			text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		return text.append("\r\n").append(new String(content, CharsetUtil.UTF_8)).toString();
	}
}
