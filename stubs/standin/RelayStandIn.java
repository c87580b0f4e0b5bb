/*
 * Stand-in for the relay service, for running and testing the proxy on one machine. It answers the
 * 0MQ requests of ZeroMQRelayClient on tcp://127.0.0.1:PORT and copies every UDP datagram reaching a
 * pipe's source (a loopback address, or a multicast group joined on the loopback interface only)
 * to the pipe's destination, until the pipe's group is removed or times out.
 */
package standin;

import com.meldavik.stargate.application.Configuration;
import com.meldavik.stargate.relay.client.MessageTypes;
import com.meldavik.stargate.relay.client.ZeroMQRelayClient.Operation;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.jeromq.ZMQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayStandIn implements Closeable
{
	private static final Logger LOG = LoggerFactory.getLogger(RelayStandIn.class);

	private final ObjectMapper mapper = new ObjectMapper();
	private final ZMQ.Context context = ZMQ.context(1);
	private final ZMQ.Socket socket;
	private final DatagramSocket out;
	// Guarded by this: groups by token, and the open source sockets by source address.
	private final Map<String, Group> groups = new HashMap<>();
	private final Map<InetSocketAddress, Source> sources = new HashMap<>();
	private volatile boolean closed;
	private volatile Thread thread;

	private static class Pipe
	{
		final InetSocketAddress source;
		final InetSocketAddress dest;

		Pipe(InetSocketAddress source, InetSocketAddress dest)
		{
			this.source = source;
			this.dest = dest;
		}

		@Override
		public boolean equals(Object other)
		{
			return other instanceof Pipe && source.equals(((Pipe) other).source) && dest.equals(((Pipe) other).dest);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(source, dest);
		}
	}

	private static class Group
	{
		final List<Pipe> pipes = new ArrayList<>();
		long timeoutMillis;
		long deadline;
	}

	private static class Source
	{
		DatagramSocket socket;
		final List<InetSocketAddress> dests = new CopyOnWriteArrayList<>();
	}

	/**
	 * Binds the REP socket on tcp://127.0.0.1:port; start() serves it.
	 */
	public RelayStandIn(int port) throws IOException
	{
		socket = context.socket(ZMQ.REP);
		try
		{
			socket.setReceiveTimeOut(100);
			socket.setLinger(0);
			if (socket.bind("tcp://127.0.0.1:" + port) < 0)
				throw new IOException("cannot bind tcp://127.0.0.1:" + port);
			out = new DatagramSocket();
		}
		catch (RuntimeException | IOException e)
		{
			socket.close();
			context.term();
			throw e;
		}
	}

	public static void main(String[] args) throws IOException
	{
		new RelayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : new Configuration.ZMQ().port).start();
	}

	/**
	 * Serves requests in a background thread until close().
	 */
	public RelayStandIn start()
	{
		thread = new Thread(this::serve, "relay-standin");
		thread.start();
		return this;
	}

	private void serve()
	{
		try
		{
			while (!closed)
			{
				expire();
				String op = socket.recvStr(0);
				if (op == null)
					continue;
				String body = socket.hasReceiveMore() ? socket.recvStr(0) : "";
				while (socket.hasReceiveMore())
					socket.recv(0);
				System.out.println(op + " " + body);
				socket.send(reply(op, body), 0);
			}
		}
		finally
		{
			socket.close();
			context.term();
		}
	}

	private String reply(String op, String body)
	{
		MessageTypes.Response<Object> response = new MessageTypes.Response<>();
		try
		{
			response.setEntity(handle(op, body));
		}
		catch (Exception e)
		{
			response.setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		return mapper.valueToTree(response).toString();
	}

	private synchronized Object handle(String op, String body) throws IOException
	{
		switch (Operation.valueOf(op))
		{
		case AddPipe:
			return addPipe(params(body, MessageTypes.RelayConfiguation.class));
		case Refresh:
			Group group = group(params(body, MessageTypes.Token.class).value);
			group.deadline = System.currentTimeMillis() + group.timeoutMillis;
			return true;
		case RemoveGroup:
			String token = params(body, MessageTypes.Token.class).value;
			closeGroup(group(token));
			groups.remove(token);
			return true;
		default:
			groups.values().forEach(this::closeGroup);
			groups.clear();
			return true;
		}
	}

	private <T> T params(String body, Class<T> type) throws IOException
	{
		MessageTypes.Params<T> params = mapper.readValue(body, mapper.getTypeFactory().constructParametricType(MessageTypes.Params.class, type));
		return params.getValue();
	}

	private Group group(String token)
	{
		Group group = token != null ? groups.get(token) : null;
		if (group == null)
			throw new IllegalArgumentException("unknown token: " + token);
		return group;
	}

	private String addPipe(MessageTypes.RelayConfiguation config) throws IOException
	{
		Pipe pipe = new Pipe(new InetSocketAddress(config.getSourceAddress(), config.getSourcePort()),
				new InetSocketAddress(config.getDestinationAddress(), config.getDestinationPort()));
		String token = config.getGroup() != null ? config.getGroup() : UUID.randomUUID().toString();
		Group group = groups.get(token);
		if (group == null || !group.pipes.contains(pipe))
		{
			Source source = sources.get(pipe.source);
			if (source == null)
			{
				source = open(pipe.source);
				sources.put(pipe.source, source);
			}
			source.dests.add(pipe.dest);
			if (group == null)
				groups.put(token, group = new Group());
			group.pipes.add(pipe);
		}
		group.timeoutMillis = TimeUnit.SECONDS.toMillis(config.getTimeoutInSeconds());
		group.deadline = System.currentTimeMillis() + group.timeoutMillis;
		return token;
	}

	private Source open(InetSocketAddress address) throws IOException
	{
		InetAddress ip = address.getAddress();
		if (ip == null || !(ip.isLoopbackAddress() || ip.isMulticastAddress()))
			throw new IOException("source is neither loopback nor multicast: " + address.getHostString());
		Source source = new Source();
		try
		{
			if (ip.isMulticastAddress())
			{
				MulticastSocket multicast = new MulticastSocket(address);
				source.socket = multicast;
				multicast.joinGroup(new InetSocketAddress(ip, 0), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
			}
			else
				source.socket = new DatagramSocket(address);
		}
		catch (IOException e)
		{
			if (source.socket != null)
				source.socket.close();
			throw new IOException("cannot open " + address.getHostString() + ":" + address.getPort() + ": " + e.getMessage());
		}
		Thread forwarder = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				forward(source);
			}
		}, "relay-standin " + address);
		forwarder.setDaemon(true);
		forwarder.start();
		return source;
	}

	private void forward(Source source)
	{
		byte[] buffer = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (!source.socket.isClosed())
		{
			try
			{
				packet.setLength(buffer.length);
				source.socket.receive(packet);
				for (InetSocketAddress dest : source.dests)
					out.send(new DatagramPacket(buffer, packet.getLength(), dest));
			}
			catch (IOException e)
			{
				if (!source.socket.isClosed())
					LOG.warn("Relay from {} failed: {}", source.socket.getLocalSocketAddress(), e.getMessage());
			}
		}
	}

	private void closeGroup(Group group)
	{
		for (Pipe pipe : group.pipes)
		{
			Source source = sources.get(pipe.source);
			source.dests.remove(pipe.dest);
			if (source.dests.isEmpty())
			{
				source.socket.close();
				sources.remove(pipe.source);
			}
		}
	}

	private synchronized void expire()
	{
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Group>> it = groups.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Group> entry = it.next();
			if (entry.getValue().deadline <= now)
			{
				closeGroup(entry.getValue());
				it.remove();
				System.out.println("Expired " + entry.getKey());
			}
		}
	}

	/**
	 * Stops serving and closes every socket.
	 */
	@Override
	public void close()
	{
		if (closed)
			return;
		closed = true;
		if (thread == null)
		{
			socket.close();
			context.term();
		}
		else
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this)
		{
			groups.values().forEach(this::closeGroup);
			groups.clear();
		}
		out.close();
	}
}
