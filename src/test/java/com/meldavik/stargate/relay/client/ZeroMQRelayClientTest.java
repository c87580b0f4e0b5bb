package com.meldavik.stargate.relay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.net.HostAndPort;
import com.meldavik.stargate.TestSupport;
import com.meldavik.stargate.application.Configuration;

import org.junit.Test;

import standin.RelayStandIn;

public class ZeroMQRelayClientTest {

	@Test
	public void anErrorReplyBecomesARuntimeExceptionWithItsText() throws Exception {
		Configuration.ZMQ config = new Configuration.ZMQ();
		config.port = TestSupport.freePort();
		try (RelayStandIn relay = new RelayStandIn(config.port).start(); ZeroMQRelayClient client = new ZeroMQRelayClient(config)) {
			String token = client.addRelay(new MessageTypes.RelayConfiguation(HostAndPort.fromParts("127.0.0.1", TestSupport.freeUdpPortPair()),
					HostAndPort.fromParts("127.0.0.1", 6000), 10));
			client.refresh(token);
			client.reinit();
			try {
				client.refresh(token);
				fail("reinit removes every group");
			} catch (RuntimeException e) {
				assertEquals("unknown token: " + token, e.getMessage());
			}
		}
	}

	@Test
	public void noReplyIsResentThenReportedOffline() throws Exception {
		Configuration.ZMQ config = new Configuration.ZMQ();
		config.port = TestSupport.freePort();
		config.response_timeout = 100;
		config.socket_linger_period = 0;
		try (ZeroMQRelayClient client = new ZeroMQRelayClient(config)) {
			client.removeGroup("token");
			fail("nothing listens");
		} catch (RuntimeException e) {
			assertEquals("0MQ server appears offline, abandoning request", e.getMessage());
		}
	}
}
