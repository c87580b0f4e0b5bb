package com.meldavik.stargate.rtsp.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.net.HostAndPort;

import org.junit.Test;

public class ClientSessionTest {

	@Test
	public void aSessionNotRefreshedWithinItsTimeoutIsDropped() throws Exception {
		ControllerContext context = new ControllerContext(null);
		ClientSession session = new ClientSession(HostAndPort.fromParts("127.0.0.1", 6000), 2, context);
		String id = session.getSessionId();

		// Each check keeps 1 s from every deadline: refreshed at 1 s and 2 s, the session outlives its
		// first deadline (2 s) and is gone 1 s after its last one (4 s).
		Thread.sleep(1000);
		session.refresh();
		Thread.sleep(1000);
		session.refresh();
		Thread.sleep(1000);
		assertTrue(context.hasClientSession(id));

		Thread.sleep(2000);
		assertFalse(context.hasClientSession(id));
	}
}
