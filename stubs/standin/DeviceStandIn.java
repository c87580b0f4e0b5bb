/*
 * Stand-in for an RTSP device (an IP camera), for running and testing the proxy on one machine; it is
 * not a device and sends no media. It answers OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER and TEARDOWN
 * on 127.0.0.1:PORT, announcing one video stream on ADDR, RTP/RTCP ports P and P+1, and prints each
 * request as "METHOD URI Session: ID" ("-" when it has none). Its Public leaves GET_PARAMETER out, and
 * it answers 461 to a SETUP whose Transport does not ask for multicast, as a multicast-only camera.
 * Run: java -cp target/stargate.jar standin.DeviceStandIn PORT [ADDR] [RTP_PORT] [TIMEOUT]
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn implements Closeable
{
	private final ServerSocket server;
	private final String addr;
	private final int rtpPort;
	private final int timeout;
	// The SDP connection line; RFC 2327 wants a TTL after a multicast address.
	private final String connection;
	private final long origin = System.currentTimeMillis() / 1000;
	private final Random random = new Random();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	/**
	 * Binds 127.0.0.1:port; start() serves it. DESCRIBE and SETUP announce addr, rtpPort and timeout (seconds).
	 */
	public DeviceStandIn(int port, String addr, int rtpPort, int timeout) throws IOException
	{
		this.addr = addr;
		this.rtpPort = rtpPort;
		this.timeout = timeout;
		connection = "c=IN IP4 " + addr + (InetAddress.getByName(addr).isMulticastAddress() ? "/1" : "") + "\r\n";
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException
	{
		new DeviceStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "127.0.0.1",
				args.length > 2 ? Integer.parseInt(args[2]) : 5000, args.length > 3 ? Integer.parseInt(args[3]) : 60).start();
	}

	/**
	 * Serves connections in background threads until close().
	 */
	public DeviceStandIn start()
	{
		new Thread(this::accept, "device-standin").start();
		return this;
	}

	private void accept()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				sockets.add(socket);
				if (server.isClosed())
					socket.close();
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						serve(socket);
					}
				}, "device-standin " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				// Closed, or one failed accept: the loop decides.
			}
		}
	}

	private void serve(Socket socket)
	{
		try (socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.isBlank())
					continue;
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				String header;
				while ((header = in.readLine()) != null && !header.isEmpty())
				{
					int colon = header.indexOf(':');
					if (colon > 0)
						headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
				char[] body = new char[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
				for (int n = 0, r; n < body.length; n += r)
					if ((r = in.read(body, n, body.length - n)) < 0)
						return;
				String[] request = line.trim().split("\\s+");
				out.write(answer(request[0], request.length > 1 ? request[1] : "", headers).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// The connection ends.
		}
		finally
		{
			sockets.remove(socket);
		}
	}

	private String answer(String method, String uri, Map<String, String> headers)
	{
		String session = headers.containsKey("Session") ? headers.get("Session").split(";")[0].trim() : "";
		System.out.println(method + " " + uri + " Session: " + (session.isEmpty() ? "-" : session));
		String status = "200 OK";
		String body = "";
		StringBuilder extra = new StringBuilder();
		switch (method)
		{
		case "OPTIONS":
			extra.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
			break;
		case "DESCRIBE":
			body = "v=0\r\no=- " + origin + " 1 IN IP4 " + addr + "\r\ns=Stand-in device\r\n" + connection + "t=0 0\r\na=control:*\r\n"
					+ "m=video " + rtpPort + " RTP/AVP 96\r\n" + connection + "a=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n";
			extra.append("Content-Type: application/sdp\r\n");
			break;
		case "SETUP":
			if (!Arrays.asList(headers.getOrDefault("Transport", "").split("\\s*;\\s*")).contains("multicast"))
			{
				status = "461 Unsupported Transport";
				break;
			}
			if (!sessions.contains(session))
			{
				session = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
				sessions.add(session);
			}
			extra.append("Transport: RTP/AVP;multicast;destination=" + addr + ";port=" + rtpPort + "-" + (rtpPort + 1) + ";ttl=1\r\n");
			extra.append("Session: " + session + ";timeout=" + timeout + "\r\n");
			break;
		case "PLAY":
		case "GET_PARAMETER":
		case "TEARDOWN":
			if (!(method.equals("TEARDOWN") ? sessions.remove(session) : sessions.contains(session)))
				status = "454 Session Not Found";
			else if (!method.equals("TEARDOWN"))
			{
				if (method.equals("PLAY"))
					extra.append("RTP-Info: url=" + uri + ";seq=" + random.nextInt(65536) + ";rtptime=" + (random.nextLong() & 0xffffffffL) + "\r\n");
				extra.append("Session: " + session + "\r\n");
			}
			break;
		}
		String cseq = headers.get("CSeq");
		return "RTSP/1.0 " + status + "\r\n" + (cseq != null ? "CSeq: " + cseq + "\r\n" : "") + extra
				+ (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body;
	}

	/**
	 * Stops serving and closes every connection.
	 */
	@Override
	public void close() throws IOException
	{
		server.close();
		for (Socket socket : sockets)
			socket.close();
	}
}
