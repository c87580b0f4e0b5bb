/*
 * Exception carrying the RTSP 405 Method Not Allowed status, thrown by AbstractRtspRequestHandler
 * for each method it does not override; constructors forward the status to RtspServerException.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class MethodNotAllowedException extends RtspServerException {

	private static final long serialVersionUID = 1133799072475587369L;

	public MethodNotAllowedException() {
		super(RtspResponseStatuses.METHOD_NOT_ALLOWED);
	}

	public MethodNotAllowedException(String msg) {
		super(RtspResponseStatuses.METHOD_NOT_ALLOWED, msg);
	}

	public MethodNotAllowedException(Throwable cause) {
		super(RtspResponseStatuses.METHOD_NOT_ALLOWED, cause);
	}

}
