/*
 * Talks to the relay service over one ZeroMQ REQ socket. Each call wraps its argument in
 * MessageTypes.Params and encodes it with a shared ObjectMapper. It sends the operation name and
 * the JSON as a two-part message, waits for the reply and decodes it as a MessageTypes.Response.
 * The socket is connected in the constructor, shared by all calls and replaced whenever a reply
 * times out; close() releases it and the context. Failures at every step surface as
 * RuntimeException.
 */
package com.meldavik.stargate.relay.client;

import com.meldavik.stargate.application.Configuration;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jeromq.ZMQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeroMQRelayClient implements IRelayClient 
{
	private static final Logger LOG = LoggerFactory.getLogger(ZeroMQRelayClient.class);
	
	/**
	 * Constant names are sent verbatim as the first frame, so renaming one changes what the server
	 * receives.
	 */
	public static enum Operation
	{
		AddPipe,
		Refresh,
		RemoveGroup,
		ReInit
	};
	
	private ZMQ.Context context;
	private ZMQ.Socket socket;
	private Configuration.ZMQ config;
	private ObjectMapper mapper;
	
	public ZeroMQRelayClient(Configuration.ZMQ config)
	{
		this(ZMQ.context(1), config);
	}
	
	public ZeroMQRelayClient(ZMQ.Context context, Configuration.ZMQ config) 
	{
		this.config = config;
		this.context = context;
		this.mapper = new ObjectMapper();
		this.connect();
	}

	@Override
	public String addRelay(MessageTypes.RelayConfiguation configuration) 
	{
		String response = send(this, Operation.AddPipe, configuration);
		
		// The token is the server's return value; a null or empty one counts as failure.
		if( response == null || response.isEmpty() )
			throw new RuntimeException("0MQ server did not return relay token");
		return response;
	}
	
	@Override
	public void refresh(final String token)
	{
		MessageTypes.Token tok = new MessageTypes.Token();
		tok.value = token;
		send(this, Operation.Refresh, tok);
	}

	@Override
	public void removeGroup(String token) 
	{
		MessageTypes.Token tok = new MessageTypes.Token();
		tok.value = token;
		send(this, Operation.RemoveGroup, tok);
	}

	@Override
	public void reinit()
	{
		send(this, Operation.ReInit, null);
	}
	
	private void connect()
	{
		socket = context.socket(ZMQ.REQ);
		if( socket == null )
			throw new RuntimeException("Unable to create 0MQ socket");
		
		socket.setSendTimeOut(config.socket_send_timeout);
		socket.setReceiveTimeOut(config.socket_recv_timeout);
		socket.setLinger(config.socket_linger_period);
		String addr = String.format("tcp://%s:%d", config.address, config.port);
		socket.connect(addr);
		
		LOG.debug("Requested 0MQ socket connection to: {}", addr);
	}
	
	private static <REQ, RESP> RESP send(ZeroMQRelayClient client, Operation opr, REQ entity)
	{	
		MessageTypes.Params<REQ> params = new MessageTypes.Params<REQ>();
		params.setValue(entity);
		
		String data = null;
		try
		{
			data = client.mapper.writeValueAsString(params);
		}
		catch (IOException e)
		{
			throw new RuntimeException(String.format("Failed to encode '%s' request body: %s", opr, e.getMessage()));
		}

		LOG.debug("Sending '{}' request: {}", opr, data);
		String response = client.send(opr, data);
		LOG.debug("Received '{}' response from server: {}", opr, response);
		if( response == null )
			throw new RuntimeException(String.format("No response to '%s' request from 0MQ server", opr));
		
		try 
		{
			// RESP is a type variable, so Jackson gets no concrete type here. The return value is
			// whatever Jackson builds for that JSON (a String for a JSON string), and the caller's
			// assignment casts it.
			MessageTypes.Response<RESP> res = client.mapper().readValue(response.getBytes(), new TypeReference<MessageTypes.Response<RESP>>() {});
			if( res.hasError() )
				throw new RuntimeException(res.getErrorMsg());
			return res.getEntity();
		}
		catch (IOException e)
		{
			throw new RuntimeException(String.format("Malformed response returned by 0MQ server: %s", e.getMessage()));
		}
	}
	
	// Sends the operation name and body as a two-part message, reconnecting and resending on timeout
	synchronized String send(Operation opr, String body)
	{
		// The lock matters because a REQ socket must alternate send and receive, and interleaved
		// callers would break that order.
		socket.send(opr.toString().getBytes(), ZMQ.SNDMORE);
		socket.send(body.getBytes(), 0);
		
		// With send_retries at 2, the loop polls up to three times: it resends after the first and
		// second silent polls and gives up on the third, about 3 × response_timeout in all.
		int retriesLeft = config.send_retries;
		while (!Thread.currentThread().isInterrupted())
		{
			ZMQ.PollItem[] items = { new ZMQ.PollItem( socket, ZMQ.Poller.POLLIN) };
			int rc = ZMQ.poll(items, config.response_timeout);
			// A -1 from poll and a null message both end the loop with null, which the static send
			// turns into an exception.
			if (rc == -1)
			{
				LOG.debug("Interrupt detected while polling 0MQ server for a response");
				break;
			}
			
			if (items[0].isReadable())
			{
				LOG.debug("0MQ Server response is available to read.");
				ZMQ.Msg response = socket.recvMsg(0);
				if (response == null)
				{
					LOG.debug("Did not receive response from 0MQ server, most likely due to an interrupt.");
					break;
				}
				
				return new String(response.data());
			}
			else if( retriesLeft-- == 0 )
			{
				String msg = "0MQ server appears offline, abandoning request";
				LOG.error(msg);
				// The socket still waits for the abandoned reply, so the next request gets a new one.
				socket.close();
				connect();
				throw new RuntimeException(msg);	
			}
			else
			{
				LOG.debug("Did not receive response from 0MQ server, attempting retry.");
				// A REQ socket that sent without getting a reply refuses another send, so a fresh
				// socket is connected before resending.
				socket.close();
				LOG.debug("Attempting to reconnect to 0MQ server");
				connect();
				LOG.debug("Resending request to 0MQ server");
				socket.send(opr.toString().getBytes(), ZMQ.SNDMORE);
				socket.send(body.getBytes(), 0);
			}
		}
		
		return null;
	}

	@Override
	public void close() throws IOException 
	{
		// The socket is closed before term(), because terminating a context waits for its open
		// sockets.
		socket.close();
		context.term();
	}
	
	Configuration.ZMQ configuration() { return config;  }
	ZMQ.Socket socket()               { return socket;  }
	ObjectMapper mapper()             { return mapper;  }
}
