package stresstest;

import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.TestSupport;
import com.meldavik.stargate.application.Configuration;

import org.junit.Test;

import standin.RelayStandIn;

public class StressProgramTest {

	@Test
	public void addsTheBannanaGroupToTheRelay() throws Exception {
		int mark = TestSupport.mark();
		try (RelayStandIn relay = new RelayStandIn(new Configuration.ZMQ().port).start()) {
			Thread program = new Thread(() -> {
				try {
					stressTest.main(new String[0]);
				} catch (Exception e) {
					// interrupted while waiting for the next refresh
				}
			});
			program.start();
			assertTrue(TestSupport.awaitPrinted(mark, "\"port1\":1234,\"port2\":9090,\"timeout\":30000000,\"token\":\"bannana\"}}", 10000));
			// Interrupting ends the program thread, and join waits for it before the relay closes.
			program.interrupt();
			program.join();
		}
	}
}
