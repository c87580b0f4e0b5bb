/*
 * Declares one handler per RTSP method, each taking the request and returning the response to send
 * or throwing. AbstractRtspRequestHandler answers five of them with MethodNotAllowedException, so
 * its subclasses only need OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN and GET_PARAMETER.
 */
package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;

public interface IRtspRequestHandler {
	public RtspResponse handleOptions(RtspRequest req) throws Exception;
	public RtspResponse handleDescribe(RtspRequest req) throws Exception;
	public RtspResponse handleSetup(RtspRequest req) throws Exception;
	public RtspResponse handlePlay(RtspRequest req) throws Exception;
	public RtspResponse handlePause(RtspRequest req) throws Exception;
	public RtspResponse handleTeardown(RtspRequest req) throws Exception;
	public RtspResponse handleGetParameter(RtspRequest req) throws Exception;
	public RtspResponse handleSetParamenter(RtspRequest req) throws Exception;
	public RtspResponse handleRecord(RtspRequest req) throws Exception;
	public RtspResponse handleRedirect(RtspRequest req) throws Exception;
	public RtspResponse handleAnnounce(RtspRequest req) throws Exception;
}
