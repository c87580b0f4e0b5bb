package com.meldavik.stargate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.TestSupport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ApplicationTest {

	@Test
	public void helpPrintsUsageAndAMissingFileIsReported() throws Exception {
		int mark = TestSupport.mark();
		Application.main(new String[] {"-h"});
		assertTrue(TestSupport.printedSince(mark).contains("--config"));

		mark = TestSupport.mark();
		Application.main(new String[] {"-c", "no-such-file.yml"});
		assertTrue(TestSupport.printedSince(mark).contains("Unable to configure application"));
	}

	@Test
	public void aServerPortOutsideItsRangeFallsBackTo5544() {
		assertEquals(5544, parse("server:\n  port: 70000\n").server.port);
		assertEquals(5544, parse("server:\n  port: -1\n").server.port);

		Configuration config = parse("server:\n  port: 0\nzmq:\n  port: 9000\n");
		assertEquals(0, config.server.port);
		assertEquals(9000, config.zmq.port);
		assertEquals(3000, config.zmq.response_timeout);
	}

	private static Configuration parse(String yaml) {
		return ConfigurationParser.parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
	}
}
