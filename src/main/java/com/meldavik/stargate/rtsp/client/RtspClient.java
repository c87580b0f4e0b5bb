/*
 * Connects to one RTSP host over TCP with Netty and sends requests synchronously. sendRequest
 * turns an RtspRequest into a full Netty request, writes it, then blocks on a queue that the
 * pipeline's ResponseHandler fills. The handler queues each aggregated response as an
 * RtspResponse, and a Boolean.FALSE marker when the channel goes inactive. A waiting send
 * therefore ends on an answer, a dropped connection or the timeout. connect must succeed before
 * sendRequest. The public methods are synchronized, so one thread's write and wait finish before
 * another's begin.
 */
package com.meldavik.stargate.rtsp.client;

import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP client over one TCP connection. Requests go one at a time: each send waits for its answer,
 * or fails after the response timeout.
 */
public class RtspClient {

	private static final Logger LOG = LoggerFactory.getLogger(RtspClient.class);

	/**
	 * Largest body the aggregator assembles into one response: 65536 bytes.
	 */
	private static final int MAX_CONTENT_LENGTH = 64 * 1024;
	private static final long CONNECT_TIMEOUT_SECONDS = 5;
	private static final long RESPONSE_TIMEOUT_SECONDS = 5;

	/**
	 * Typed as Object because it carries both RtspResponse answers and the FALSE marker.
	 */
	private final BlockingQueue<Object> responses = new LinkedBlockingQueue<Object>();
	private EventLoopGroup group;
	private Channel channel;

	public synchronized void connect(String host, int port) throws RtspClientException {
		if (isConnected()) {
			return;
		}
		// A group left over from an earlier connection whose channel has since gone inactive is
		// shut down before a new one replaces it.
		if (group != null) {
			group.shutdownGracefully();
		}
		group = new NioEventLoopGroup(1);
		Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// The aggregator joins the decoder's head and content parts into a
						// FullHttpResponse, the only type ResponseHandler accepts.
						ch.pipeline().addLast(new RtspEncoder(), new RtspDecoder(),
								new HttpObjectAggregator(MAX_CONTENT_LENGTH), new ResponseHandler());
					}
				});

		ChannelFuture future = bootstrap.connect(host, port);
		// Fails both on timeout, where await returns false and cause may still be null, and on a
		// refused or failed connect.
		if (!future.awaitUninterruptibly(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) || !future.isSuccess()) {
			group.shutdownGracefully();
			throw new RtspClientException(String.format("Unable to connect to %s:%d: %s", host, port, future.cause()));
		}
		channel = future.channel();
		// Drops any answer or marker left from a previous channel, so the first send does not read
		// it.
		responses.clear();
		LOG.debug("Connected to {}:{}", host, port);
	}

	public synchronized void disconnect() throws RtspClientException {
		if (channel != null) {
			channel.close().awaitUninterruptibly();
			channel = null;
		}
		if (group != null) {
			group.shutdownGracefully();
			group = null;
		}
	}

	public synchronized boolean isConnected() {
		return channel != null && channel.isActive();
	}

	public synchronized RtspResponse sendRequest(RtspRequest request) throws RtspClientException {
		if (!isConnected()) {
			throw new RtspClientException("Not connected");
		}
		// Discards stale entries, such as a reply that arrived after an earlier send gave up, so
		// this send reads what follows its own write.
		responses.clear();

		FullHttpRequest message = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, request.method(),
				request.uri().toString(), Unpooled.wrappedBuffer(request.content()));
		message.headers().set(request.headers());
		// Content-Length is set only for a non-empty body. The request's headers were copied
		// first, so this overrides any value they carried.
		if (request.content().length > 0) {
			HttpUtil.setContentLength(message, request.content().length);
		}
		channel.writeAndFlush(message);

		Object response;
		try {
			// poll returns null on timeout, which becomes the "No response from device" error
			// below.
			response = responses.poll(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RtspClientException("Interrupted while waiting for a response");
		}
		// Anything that is not a response here is the FALSE marker from channelInactive, meaning
		// the connection dropped.
		if (!(response instanceof RtspResponse)) {
			throw new RtspClientException(response == null ? "No response from device" : "Connection closed by device");
		}
		return (RtspResponse) response;
	}

	private class ResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) {
			responses.offer(new RtspResponse(msg.status(), msg.headers().copy(), ByteBufUtil.getBytes(msg.content())));
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			// Wakes a send that is waiting when the device drops the connection.
			responses.offer(Boolean.FALSE);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			LOG.error("RTSP client connection failed", cause);
			// Closing the channel fires channelInactive, which wakes a waiting send with the
			// closed marker.
			ctx.close();
		}
	}
}
