package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;

/**
 * Abstract implementation of <code>IRtspRequestHandler</code> that throws
 * <code>MethodNotAllowedException</code> for each method. This allows specific
 * implementations to implement only the methods they care about.
 */
public abstract class AbstractRtspRequestHandler implements IRtspRequestHandler {

	@Override
	public RtspResponse handlePause(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleSetParamenter(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleRecord(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleRedirect(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleAnnounce(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}
}
