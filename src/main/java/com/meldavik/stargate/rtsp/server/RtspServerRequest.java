/*
 * Wraps a Netty HttpRequest and the channel context it arrived on. Body, reference-count and copy
 * operations act only when the request is a FullHttpRequest, which carries content; otherwise they
 * fall back to an empty buffer, a no-op or the same instance.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;

public class RtspServerRequest {

	private HttpRequest adapted_;
	private ChannelHandlerContext ctx_;

	public RtspServerRequest(HttpRequest toAdapt, ChannelHandlerContext ctx) {
		adapted_ = toAdapt;
		ctx_ = ctx;
	}

	public HttpVersion version() {
		return adapted_.getProtocolVersion();
	}

	public HttpMethod method() {
		return adapted_.getMethod();
	}

	public String methodAsString() {
		return method().name();
	}

	/**
	 * Parses the raw URI on each call; URI.create throws IllegalArgumentException when it is
	 * malformed.
	 */
	public URI uri() {
		return URI.create(adapted_.getUri());
	}

	public void setUri(URI uri) {
		adapted_.setUri(uri.toString());
	}

	public HttpHeaders headers() {
		return adapted_.headers();
	}

	public String cseq() {
		return headers().get("CSeq");
	}

	public ByteBuf body() {
		if (adapted_ instanceof FullHttpRequest) {
			return ((FullHttpRequest) adapted_).content();
		} else {
			return Unpooled.EMPTY_BUFFER;
		}
	}

	public HttpRequest raw() {
		return adapted_;
	}

	/**
	 * Each retain raises the content's reference count and needs a matching release, or the buffer
	 * stays allocated.
	 */
	public HttpRequest retain() {
		if (adapted_ instanceof FullHttpRequest) {
			return ((FullHttpRequest) adapted_).retain();
		} else {
			return adapted_;
		}
	}

	public boolean release() {
		if (adapted_ instanceof FullHttpRequest) {
			return ((FullHttpRequest) adapted_).release();
		} else {
			return false;
		}
	}

	/**
	 * A full request's copy gets its own content buffer; otherwise the same object comes back, not
	 * a copy.
	 */
	public HttpRequest copy() {
		if (adapted_ instanceof FullHttpRequest) {
			return ((FullHttpRequest) adapted_).copy();
		} else {
			return adapted_;
		}
	}

	public ChannelHandlerContext context() {
		return ctx_;
	}
}
