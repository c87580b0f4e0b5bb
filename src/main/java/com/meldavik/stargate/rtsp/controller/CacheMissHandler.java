/*
 * Serves an RTSP request that could not be answered locally by forwarding it to a device endpoint
 * and building the reply from the device's answer. handleCacheMiss picks the path from the method
 * in the pair. For OPTIONS the device response goes through ResponseBuilder with nothing added.
 * For DESCRIBE its body is parsed as a session description and set as the reply body. Any other
 * method fails with NOT_IMPLEMENTED. Both paths rewrite the request through Transform before
 * sending it and take the connection from the shared ControllerContext.
 */
package com.meldavik.stargate.rtsp.controller;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.net.HostAndPort;
import com.meldavik.stargate.rtsp.ResponseBuilder;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.server.RtspServerException;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import net.sourceforge.obriza.SDPFactory;
import net.sourceforge.obriza.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheMissHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CacheMissHandler.class);

    /**
     * Shared context that supplies the device connection for each endpoint; the constructor
     * rejects null.
     */
    private ControllerContext controllerContext;

    public CacheMissHandler (ControllerContext controllerContext) {
        checkNotNull(controllerContext);
        this.controllerContext = controllerContext;
    }

    /**
     * The pair's first element is the device endpoint the request is sent to, and its second is
     * the method that selects the path; the request's own method is not consulted here.
     */
    public RtspResponse handleCacheMiss (Pair<HostAndPort, HttpMethod> endpointAndMethodPair, RtspRequest request)
            throws Exception {

        checkNotNull(endpointAndMethodPair);
        checkNotNull(request);
        HostAndPort endpoint = endpointAndMethodPair.getFirst();
        HttpMethod method = endpointAndMethodPair.getSecond();
        LOG.debug("Got a cache miss for device: {}. Method: {}.", endpoint, method.name());
        if (RtspMethods.OPTIONS.equals(method)) {
            return handleOptionsMiss(endpoint, request);
        } else if (RtspMethods.DESCRIBE.equals(method)) {
            return handleDescribeMiss(endpoint, request);
        } else {
            // Any method other than OPTIONS or DESCRIBE, for example SETUP, ends here and reaches
            // the caller as an RtspServerException carrying 501 Not Implemented.
            String errorMessage = String.format("Unsupported method: %s", method.name());
            LOG.error(errorMessage);
            throw new RtspServerException(RtspResponseStatuses.NOT_IMPLEMENTED, errorMessage);
        }
    }

    private RtspResponse handleOptionsMiss (HostAndPort endpoint, RtspRequest request) throws Exception {
        // Transform rewrites the request itself, so whatever it changes is part of what the device
        // receives.
        Transform.generalRequest(request.uri().toString(), request);
        // The context returns either the connection stored for this endpoint or a new one.
        DeviceConnection connection = controllerContext.getDeviceConnection(endpoint);
        RtspResponse response = connection.sendRequest(request);
        return new ResponseBuilder(response).result();
    }

    private RtspResponse handleDescribeMiss (HostAndPort endpoint, RtspRequest request) throws Exception {

        Transform.generalRequest(request.uri().toString(), request);
        DeviceConnection connection = controllerContext.getDeviceConnection(endpoint);
        RtspResponse response = connection.sendRequest(request);
        // The device's body bytes are decoded as UTF-8 before parsing, and any exception from the
        // parser propagates to the caller of handleCacheMiss without a response being built.
        SessionDescription sdp = SDPFactory.parseSessionDescription(new String(response.content(), CharsetUtil.UTF_8));

        // The parsed description is handed to the builder as the body in place of the raw bytes.
        return new ResponseBuilder(response).body(sdp).result();
    }
}
