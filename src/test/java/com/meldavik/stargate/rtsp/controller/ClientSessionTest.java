package com.meldavik.stargate.rtsp.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.net.HostAndPort;

import org.junit.Test;

public class ClientSessionTest {

	@Test
	public void aSessionNotRefreshedWithinItsTimeoutIsDropped() throws Exception {
		ControllerContext context = new ControllerContext(null);
		ClientSession session = new ClientSession(HostAndPort.fromParts("127.0.0.1", 6000), 1, context);
		String id = session.getSessionId();

		Thread.sleep(700);
		session.refresh();
		Thread.sleep(700);
		assertTrue(context.hasClientSession(id));

		Thread.sleep(800);
		assertFalse(context.hasClientSession(id));
	}
}
