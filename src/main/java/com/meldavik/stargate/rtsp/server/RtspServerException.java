/*
 * Checked exception pairing a failure with the response status to report, defaulting to
 * INTERNAL_SERVER_ERROR; generate() turns it into a response whose text body is the message.
 */
package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.rtsp.RtspResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

public class RtspServerException extends Exception {

	private static final long serialVersionUID = -3442874812403557429L;

	private HttpResponseStatus status;

	public RtspServerException() {
		this(HttpResponseStatus.INTERNAL_SERVER_ERROR);
	}

	public RtspServerException(HttpResponseStatus status) {
		// Without a message, the status's reason phrase becomes the message, so generate() still
		// has body text.
		super(status.reasonPhrase());
		this.status = status;
	}

	public RtspServerException(HttpResponseStatus status, String msg) {
		super(msg);
		this.status = status;
	}

	public RtspServerException(HttpResponseStatus status, Throwable cause) {
		super(cause);
		this.status = status;
	}

	public RtspServerException(Throwable cause) {
		this(HttpResponseStatus.INTERNAL_SERVER_ERROR, cause);
	}

	public RtspResponse generate() {
		return new com.meldavik.stargate.rtsp.ResponseBuilder(status).text(getLocalizedMessage()).result();
	}
}
