/*
 * Starts the whole application through main, using settings files written to a temporary folder.
 * It checks command-line handling and how ConfigurationParser fills defaults and range-checks the
 * server port. A started proxy is probed with an OPTIONS that lacks a CSeq; the 456 answer shows a
 * server is listening on the configured port.
 */
package com.meldavik.stargate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.TestSupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aSettingsFileStartsTheProxyOnItsPort() throws Exception {
		// The test logback file keeps logging off for the test classes that run after this one.
		assertStartsOnItsPort("logger_config_file: src/test/resources/logback-test.xml\n");
		// Without the key, logback keeps the configuration it started with.
		assertStartsOnItsPort("");
	}

	private void assertStartsOnItsPort(String moreSettings) throws Exception {
		int port = TestSupport.freePort();
		File settings = folder.newFile();
		Files.write(settings.toPath(), String.format("server:\n  port: %d\n%s", port, moreSettings).getBytes(StandardCharsets.UTF_8));
		// main blocks while the proxy runs, so it gets a daemon thread that ends with the JVM.
		Thread proxy = new Thread(() -> {
			try {
				Application.main(new String[] {"-c", settings.getPath()});
			} catch (InterruptedException e) {
				// the JVM ends
			}
		});
		proxy.setDaemon(true);
		proxy.start();

		try (Socket socket = connect(port)) {
			// Having no CSeq, the request is answered 456 by any listening proxy without
			// contacting a device.
			socket.getOutputStream().write("OPTIONS rtsp://127.0.0.1/ RTSP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			assertTrue(status, status.startsWith("RTSP/1.0 456 "));
		}
	}

	@Test
	public void helpPrintsUsageAndAMissingFileIsReported() throws Exception {
		int mark = TestSupport.mark();
		Application.main(new String[] {"-h"});
		assertTrue(TestSupport.printedSince(mark).contains("--config"));

		mark = TestSupport.mark();
		// A missing settings file is printed, not thrown, so main returns normally.
		Application.main(new String[] {"-c", "no-such-file.yml"});
		assertTrue(TestSupport.printedSince(mark).contains("Unable to configure application"));
	}

	@Test
	public void aServerPortOutsideItsRangeFallsBackTo5544() {
		assertEquals(5544, parse("server:\n  port: 70000\n").server.port);
		assertEquals(5544, parse("server:\n  port: -1\n").server.port);

		// Port 0 is inside the range and kept; zmq.response_timeout, unset here, defaults to 3000.
		Configuration config = parse("server:\n  port: 0\nzmq:\n  port: 9000\n");
		assertEquals(0, config.server.port);
		assertEquals(9000, config.zmq.port);
		assertEquals(3000, config.zmq.response_timeout);
	}

	private static Socket connect(int port) throws Exception {
		// Retries every 50 ms for up to 10 s while the proxy thread starts, then rethrows the last
		// connect error.
		for (long deadline = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
		}
	}

	private static Configuration parse(String yaml) {
		return ConfigurationParser.parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
	}
}
