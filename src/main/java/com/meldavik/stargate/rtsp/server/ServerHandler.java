/*
 * Netty inbound handler that turns each decoded full request into an RtspRequest, validates it,
 * dispatches it by method name to the IRtspRequestHandler given at construction, and writes back
 * the returned RtspResponse. Any failure on that path, whether an RtspServerException or any other
 * Throwable, is turned into an error response instead of being propagated. Responses are only
 * queued by sendResponse and go out when channelReadComplete flushes; every reply whose status is
 * not 200 also closes the connection.
 */
package com.meldavik.stargate.rtsp.server;

import com.google.common.base.Optional;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHandler extends SimpleChannelInboundHandler<HttpRequest>
{
    private final Logger LOG = LoggerFactory
            .getLogger(ServerHandler.class);

    /**
     * Receives every request that passes validation; a null handler would only show up as a
     * Throwable that is turned into an error response.
     */
    private IRtspRequestHandler handler;

    public ServerHandler(IRtspRequestHandler handler)
    {
        this.handler = handler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpRequest msg)
            throws Exception
    {
        // Messages that are not FullHttpRequest instances are dropped, and the client gets no
        // reply for them.
        if(!(msg instanceof FullHttpRequest))
            return;

        FullHttpRequest httpRequest = (FullHttpRequest)msg;
        // Starts absent and is filled only after decoding succeeds, so a decode failure is
        // answered without a CSeq header, while later failures such as a bad version, an unknown
        // method or a handler error echo it.
        Optional<String> cseq = Optional.absent();

        try
        {

            // Netty's decoder flags malformed input instead of throwing, so this check turns it
            // into a bad-request reply.
            if(!msg.getDecoderResult().isSuccess())
            {
                LOG.error("Received invalid RTSP request");
                throw new BadRequestException();
            }

            RtspRequest request =
                    new RtspRequest(httpRequest.getMethod(),
                        URI.create(httpRequest.getUri()));
            request.setHeaders(httpRequest.headers());
            cseq = Optional.fromNullable(httpRequest.headers().get("CSeq"));
            request.setContent(httpRequest.content());
            // Addresses are stored under the enum constant names, for example the string
            // LOCAL_ADDRESS, so handlers read them back with that key.
            request.setAttribute(ServerRequestAttrs.LOCAL_ADDRESS.toString(),
                    ctx.channel().localAddress());
            request.setAttribute(ServerRequestAttrs.REMOTE_ADDRESS.toString(),
                    ctx.channel().remoteAddress());

            if(LOG.isDebugEnabled())
                LOG.debug("Received RTSP request: \n{}", request);

            // Runs after CSeq is captured, so the version-not-supported reply still echoes it. The
            // check compares against the RtspVersions.RTSP_1_0 instance itself.
            if(httpRequest.getProtocolVersion() != RtspVersions.RTSP_1_0)
            {
                LOG.error("Received RTSP version '{}', server only supports 1.0",
                        httpRequest.getProtocolVersion());
                throw new VersionNotSupportedException();
            }

            //Not present, generate bad request
            if(!cseq.isPresent())
            {
                LOG.error("Request is missing required 'CSeq' header.");
                throw new InvalidHeaderFieldException("Missing CSeq header");
            }

            // Exceptions thrown by the handler reach the catch blocks below and become error
            // responses instead.
            sendResponse(ctx, cseq, handleRequest(request));
        }
        catch(RtspServerException e)
        {
            LOG.error("Caught RtspServerException.", e);
            sendResponse(ctx, cseq, e.generate());
        }
        catch(Throwable cause)
        {
            LOG.error("Caught Throwable.", cause);
            // Any other failure, including runtime errors from the handler, is wrapped so that it
            // still produces the response RtspServerException generates.
            sendResponse(ctx, cseq, new RtspServerException(cause).generate());
        }
    }

    private RtspResponse handleRequest(RtspRequest request) throws Exception
    {
        // Matching on the method string is case-sensitive. A name outside these cases, such as
        // "play", becomes MethodNotAllowedException.
        switch(request.methodAsString())
        {
            case "OPTIONS":
                return handler.handleOptions(request);
            case "DESCRIBE":
                return handler.handleDescribe(request);
            case "SETUP":
                return handler.handleSetup(request);
            case "PLAY":
                return handler.handlePlay(request);
            case "PAUSE":
                return handler.handlePause(request);
            case "TEARDOWN":
                return handler.handleTeardown(request);
            case "GET_PARAMETER":
                return handler.handleGetParameter(request);
            case "SET_PARAMETER":
                return handler.handleSetParamenter(request);
            case "RECORD":
                return handler.handleRecord(request);
            case "REDIRECT":
                return handler.handleRedirect(request);
            case "ANNOUNCE":
                return handler.handleAnnounce(request);
            default:
                throw new MethodNotAllowedException();
        }
    }

    /**
     * Writes the response to the channel, echoing the CSeq header if known.
     * The channel is closed after any non-200 response.
     **/
    private void sendResponse(ChannelHandlerContext ctx,
            Optional<String> cseq, RtspResponse res)
    {
        if(LOG.isDebugEnabled())
            LOG.debug("Sending response to client: \n{}", res);

        FullHttpResponse response = new DefaultFullHttpResponse(
                RtspVersions.RTSP_1_0, res.status());

        // The handler's headers are copied first, so the CSeq set below replaces any CSeq the
        // handler supplied.
        response.headers().set(res.headers());

        if(res.hasContent())
        {
            response.content().writeBytes(
                    Unpooled.wrappedBuffer(res.content()));
            // The length comes from the byte array, so a 120-byte body gives Content-Length: 120.
            HttpHeaders.setContentLength(response, res.content().length);
        }

        if(cseq.isPresent()) response.headers().set("CSeq", cseq.get());

        // write only queues the response; the bytes leave when channelReadComplete flushes.
        ChannelFuture future = ctx.write(response);

        // Only status 200 keeps the connection open. For any other status, the CLOSE listener
        // closes the channel once the write completes, which happens after the flush.
        if(response.getStatus().code() != RtspResponseStatuses.OK.code())
        {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx)
            throws Exception
    {
        LOG.debug("Channel read complete");
        // Sends every response that sendResponse queued during this read batch.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception
    {
        LOG.error("Unexpected exception occurred processing request", cause);

        // Reached only for errors outside channelRead0's own try block, which catches Throwable;
        // the client gets no reply, just a closed connection.
        ctx.close();
    }
}
