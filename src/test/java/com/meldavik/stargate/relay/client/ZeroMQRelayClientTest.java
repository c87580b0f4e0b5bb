package com.meldavik.stargate.relay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.net.HostAndPort;
import com.meldavik.stargate.TestSupport;
import com.meldavik.stargate.application.Configuration;

import org.jeromq.ZMQ;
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
		// Zero linger, so the request that is never delivered does not hold up the client's close.
		config.socket_linger_period = 0;
		try (ZeroMQRelayClient client = new ZeroMQRelayClient(config)) {
			client.removeGroup("token");
			fail("nothing listens");
		} catch (RuntimeException e) {
			assertEquals("0MQ server appears offline, abandoning request", e.getMessage());
		}
	}

	@Test
	public void theRequestAfterAnAbandonedOneIsSentAndGetsItsOwnReply() throws Exception {
		Configuration.ZMQ config = new Configuration.ZMQ();
		config.port = TestSupport.freePort();
		// With no retries, the first timeout abandons the request.
		config.send_retries = 0;
		config.response_timeout = 100;
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket server = context.socket(ZMQ.REP);
		server.setLinger(0);
		server.bind("tcp://127.0.0.1:" + config.port);
		Thread replier = new Thread(() -> {
			// The REP socket receives and answers both requests in turn. RemoveGroup's reply is
			// held for 500 ms, well past the 100 ms timeout.
			for (int i = 0; i < 2; i++) {
				String op = server.recvStr(0);
				// Reads the request's second frame and ignores it.
				server.recv(0);
				if (op.equals("RemoveGroup")) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Each reply names the op it answers, so the AddPipe assertion shows that the late
				// RemoveGroup reply was not taken as the answer.
				server.send("{\"return\":\"" + op + "\"}", 0);
			}
		});
		replier.start();
		try (ZeroMQRelayClient client = new ZeroMQRelayClient(config)) {
			try {
				client.removeGroup("token");
				fail("the reply comes too late");
			} catch (RuntimeException e) {
				assertEquals("0MQ server appears offline, abandoning request", e.getMessage());
			}
			config.response_timeout = 3000;
			assertEquals("AddPipe", client.addRelay(new MessageTypes.RelayConfiguation(HostAndPort.fromParts("127.0.0.1", 5000),
					HostAndPort.fromParts("127.0.0.1", 6000), 10)));
		} finally {
			replier.join(5000);
			server.close();
			context.term();
		}
	}
}
