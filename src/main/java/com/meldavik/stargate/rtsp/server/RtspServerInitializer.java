/*
 * Sets up the pipeline of each accepted connection. Inbound bytes are decoded into RTSP messages,
 * aggregated into whole requests of at most 64 KiB, and passed to a ServerHandler. Outbound
 * responses go through the encoder.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;

/**
 * Builds the pipeline of each client connection. The aggregator is needed because ServerHandler
 * only handles complete (FullHttpRequest) requests.
 */
public class RtspServerInitializer extends ChannelInitializer<SocketChannel> {

	private static final int MAX_CONTENT_LENGTH = 64 * 1024;

	private IRtspRequestHandler handler;

	public RtspServerInitializer(IRtspRequestHandler handler) {
		this.handler = handler;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		pipeline.addLast("decoder", new RtspDecoder());
		pipeline.addLast("aggregator", new HttpObjectAggregator(MAX_CONTENT_LENGTH));
		pipeline.addLast("encoder", new RtspEncoder());
		// Each channel gets a new ServerHandler, and all of them share the one handler given to
		// the constructor.
		pipeline.addLast("handler", new ServerHandler(handler));
	}
}
