/*
 * Exception carrying the RTSP 456 Header Field Not Valid status; the constructors forward that
 * status with no detail, a message or a cause to RtspServerException.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class InvalidHeaderFieldException extends RtspServerException {

	private static final long serialVersionUID = -7164719098030009793L;

	public InvalidHeaderFieldException() {
		super(RtspResponseStatuses.HEADER_FIELD_NOT_VALID);
	}

	public InvalidHeaderFieldException(String msg) {
		super(RtspResponseStatuses.HEADER_FIELD_NOT_VALID, msg);
	}

	public InvalidHeaderFieldException(Throwable cause) {
		super(RtspResponseStatuses.HEADER_FIELD_NOT_VALID, cause);
	}

}
