/*
 * Runs a Netty TCP server that accepts RTSP connections on the configured port and hands each
 * accepted channel to an RtspServerInitializer wrapping the given handler. The event loop groups
 * are created in the constructor, but nothing binds until run(), which blocks the calling thread
 * until the server channel closes. The running flag turns true only after a successful bind, and
 * shutdown() acts only while it is set. Both groups are shut down when run returns, whether it
 * ended normally or failed.
 */
package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.application.Configuration;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspServer implements Runnable {

	private final Logger LOG = LoggerFactory.getLogger(RtspServer.class);

	private AtomicBoolean running = new AtomicBoolean(false);

	private Configuration.Server config;

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	private RtspServerInitializer initializer;

	/**
	 * Takes port and thread counts from a default-constructed Configuration.Server.
	 */
	public RtspServer(IRtspRequestHandler handler) {
		this(new Configuration.Server(), handler);
	}

	public RtspServer(Configuration.Server config, IRtspRequestHandler handler) {
		this.config = config;

		bossGroup = new NioEventLoopGroup(config.accepter_threads);
		workerGroup = new NioEventLoopGroup(config.worker_threads);

		initializer = new RtspServerInitializer(handler);
	}

	public boolean isRunning() {
		return running.get();
	}

	@Override
	public void run() {
		ServerBootstrap bootstrap = new ServerBootstrap();

		try {
			bootstrap.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(initializer)
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.childOption(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_REUSEADDR, true);

			// sync() waits for the bind and rethrows its failure, such as a port already in use,
			// which lands in the catch without ever setting running.
			ChannelFuture future = bootstrap.bind(config.port).sync();

			LOG.info("RTSP server started on port: {}", config.port);
			running.set(true);

			// Blocks here until the server channel closes; stopping the event loops through
			// shutdown() ends this wait.
			future.channel().closeFuture().sync();

			LOG.info("RTSP Server shutdown");
		} catch (Exception ex) {
			LOG.error("Failed to start RTSP server", ex);
		} finally {
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}

	public void shutdown() {
		LOG.info("Received request to shudown RTSP server");
		if (!running.get()) {
			return;
		}
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
		running.set(false);
	}
}
