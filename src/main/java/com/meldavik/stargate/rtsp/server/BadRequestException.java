/*
 * Exception carrying the RTSP 400 Bad Request status; each constructor forwards that status, plus
 * an optional message or cause, to RtspServerException.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class BadRequestException extends RtspServerException {

	private static final long serialVersionUID = 5073741793055534612L;

	public BadRequestException() {
		super(RtspResponseStatuses.BAD_REQUEST);
	}

	public BadRequestException(String msg) {
		super(RtspResponseStatuses.BAD_REQUEST, msg);
	}

	public BadRequestException(Throwable cause) {
		super(RtspResponseStatuses.BAD_REQUEST, cause);
	}

}
