package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.relay.client.IRelayClient;
import com.meldavik.stargate.relay.client.MessageTypes;
import com.meldavik.stargate.rtsp.ResponseBuilder;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler;
import com.meldavik.stargate.rtsp.server.ServerRequestAttrs;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fully implemented RTSP request handler. This class augments the AbstractRtspRequestHandler with the following:
 *  - RTP proxy server configuration.
 *  - Client session management.
 *  - IP address/port translations.
 */
public class RtspController extends AbstractRtspRequestHandler {
  private static final Logger LOG = LoggerFactory.getLogger(RtspController.class);
  private Cache<Pair<HostAndPort, HttpMethod>, RtspResponse> responseCache;
  private ControllerContext controllerContext;

  /**
   * Constructor.
   * @param client Relay client implementation.
   */
  public RtspController(IRelayClient client) {
    this.controllerContext = new ControllerContext(client);
    this.responseCache = CacheBuilder.newBuilder().build();
  }

  /**
   * @see com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler
   */
  @Override
  public RtspResponse handleOptions(RtspRequest request) throws Exception {
    Preconditions.checkNotNull(request);

    Transform.generalRequest(request.uri().toString(), request);

    HostAndPort endpoint = getDeviceEndpointFromTransformedRequest(request);
    Pair<HostAndPort, HttpMethod> key = Pair.createPair(endpoint, RtspMethods.OPTIONS);

    RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
    Transform.optionsResponse(response);

    return response;
  }

  /**
   * @see com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler
   */
  @Override
  public RtspResponse handleDescribe(RtspRequest request) throws Exception {
    Preconditions.checkNotNull(request);

    URI proxyUri = request.uri();

    Transform.generalRequest(request.uri().toString(), request);

    HostAndPort endpoint = getDeviceEndpointFromTransformedRequest(request);
    Pair<HostAndPort, HttpMethod> key = Pair.createPair(endpoint, RtspMethods.DESCRIBE);

    RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
    Transform.describeResponse(proxyUri.toString(), response);

    return response;
  }

  /**
   * @see com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler
   */
  @Override
  public RtspResponse handleGetParameter(RtspRequest request) throws Exception {
    Preconditions.checkNotNull(request);

    // This method reschedules the session expiration timer.
    Optional<String> clientSessionId = request.getSession();

    if (clientSessionId.isPresent()) {
      ClientSession clientSession = controllerContext.getClientSession(clientSessionId.get()).get();
      clientSession.refresh();
    }

    Transform.generalRequest(request.uri().toString(), request);

    HostAndPort deviceEndpoint = getDeviceEndpointFromTransformedRequest(request);
    DeviceConnection connection = controllerContext.getDeviceConnection(deviceEndpoint);

    RtspResponse response = connection.sendRequest(request);

    if (clientSessionId.isPresent()) {
      response.setSession(clientSessionId.get());
    }

    return response;
  }

  /**
   * @see com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler
   */
  @Override
  public RtspResponse handleSetup(RtspRequest request) throws Exception {
    Preconditions.checkNotNull(request);

    String requestTransportHeader = request.getTransport().get();
    Pair<Integer, Integer> clientPorts = getPortPair(requestTransportHeader, "client_port");

    Transform.generalRequest(request.uri().toString(), request);
    Transform.setupRequest(request);

    HostAndPort deviceEndpoint = getDeviceEndpointFromTransformedRequest(request);
    Pair<HostAndPort, HttpMethod> key = Pair.createPair(deviceEndpoint, RtspMethods.SETUP);

    // Once the device session has been torn down, SETUP and PLAY have to reach the device again.
    if (!controllerContext.getDeviceConnection(deviceEndpoint).getSessionId().isPresent()) {
      responseCache.invalidate(key);
      responseCache.invalidate(Pair.createPair(deviceEndpoint, RtspMethods.PLAY));
    }

    RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));

    HostAndPort clientEndpoint = getClientEndpointFromRequest(request);

    Optional<Long> sessionTimeout = getSessionTimeout(response.getSession().get());
    ClientSession clientSession;

    if (sessionTimeout.isPresent()) {
      clientSession = new ClientSession(clientEndpoint, sessionTimeout.get(), controllerContext);
    } else {
      clientSession = new ClientSession(clientEndpoint, controllerContext);
    }

    String clientSessionId = clientSession.getSessionId();
    controllerContext.registerClientSessionIdForDevice(deviceEndpoint, clientSessionId);

    String responseTransportHeader = response.getTransport().get();

    String deviceMulticastHost = getDestinationHost(responseTransportHeader).get();
    Pair<Integer, Integer> devicePorts = getPortPair(responseTransportHeader, "port");

    Transform.setupResponse(response, clientPorts, clientSessionId);
    setupRelay(clientSession, deviceMulticastHost, devicePorts, clientEndpoint.getHostText(), clientPorts);

    return response;
  }

  /**
   * @see com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler
   */
  @Override
  public RtspResponse handlePlay(RtspRequest request) throws Exception {
    Preconditions.checkNotNull(request);

    URI proxyUri = request.uri();
    String clientSessionId = request.getSession().get();
    ClientSession clientSession = controllerContext.getClientSession(clientSessionId).get();
    clientSession.refresh();

    Transform.generalRequest(request.uri().toString(), request);

    HostAndPort deviceEndpoint = getDeviceEndpointFromTransformedRequest(request);
    Pair<HostAndPort, HttpMethod> key = Pair.createPair(deviceEndpoint, RtspMethods.PLAY);

    RtspResponse response = copyResponse(responseCache.get(key, getCacheMissHandler(key, request)));
    Transform.playResponse(proxyUri.toString(), response);
    response.setSession(clientSessionId);

    return response;
  }

  /**
   * @see com.meldavik.stargate.rtsp.server.AbstractRtspRequestHandler
   */
  @Override
  public RtspResponse handleTeardown(RtspRequest request) throws Exception {
    Preconditions.checkNotNull(request);

    Optional<String> clientSessionId = request.getSession();

    if (clientSessionId.isPresent()) {
      Optional<ClientSession> clientSession = controllerContext.getClientSession(clientSessionId.get());

      if (clientSession.isPresent()) {
        controllerContext.getRelayClient().removeGroup(clientSession.get().getRelayGroupToken().get());
      }

      controllerContext.removeClientSession(clientSessionId.get());
    }

    return new ResponseBuilder(RtspResponseStatuses.OK).result();
  }

  /**
   * Parses a proxy URI to get the device host and port information.
   *
   * @param request Proxy URI with device IP/port in the authority section.
   * @return IP/port host pair.
   */
  private HostAndPort getDeviceEndpointFromTransformedRequest(RtspRequest request) {
    Preconditions.checkNotNull(request);

    URI deviceUri = request.uri();

    String host = deviceUri.getHost();
    int port = (deviceUri.getPort() != -1) ? deviceUri.getPort() : 554;

    return HostAndPort.fromParts(host, port);
  }

  /**
   * Parses an RTSP request to get the client host IP and src port information.
   *
   * @param request RTSP request with an attached REMOTE_ADDRESS attribute.
   * @return IP/port host pair.
   */
  private HostAndPort getClientEndpointFromRequest(RtspRequest request) {
    Preconditions.checkNotNull(request);

    Optional<Object> attr = request.getAttribute(ServerRequestAttrs.REMOTE_ADDRESS.toString());
    if (!attr.isPresent()) {
      throw new RuntimeException("RTSP request is missing REMOTE_ADDRESS attribute");
    }

    InetSocketAddress remoteAddress = (InetSocketAddress) attr.get();

    String host = remoteAddress.getHostString();
    int port = remoteAddress.getPort();

    return HostAndPort.fromParts(host, port);
  }

  /**
   * Returns a Callable implementation that's used for responding to cache misses by attempting to send requests to a
   * device at the correct request method to populate the response cache.
   *
   * @param endpointAndMethodPair Device IP/port and RTSP request method pair.
   * @param request Request to send to the device.
   * @return Callable implementation that returns an RtspResponse.
   */
  private Callable<RtspResponse> getCacheMissHandler(final Pair<HostAndPort, HttpMethod> endpointAndMethodPair,
                                                     final RtspRequest request) {
    Preconditions.checkNotNull(endpointAndMethodPair);
    Preconditions.checkNotNull(request);

    return new Callable<RtspResponse>() {
      @Override
      public RtspResponse call() throws Exception {
        Preconditions.checkNotNull(endpointAndMethodPair);
        Preconditions.checkNotNull(request);

        HostAndPort endpoint = endpointAndMethodPair.getFirst();
        HttpMethod method = endpointAndMethodPair.getSecond();
        LOG.debug("Got a cache miss for device '{}' and method '{}'.", endpoint, method);

        DeviceConnection connection = controllerContext.getDeviceConnection(endpoint);
        return connection.sendRequest(request);
      }
    };
  }

  /**
   * Performs a deep copy of an RtspResponse object by using the provided RtspResponse to create a new RtspResponse.
   * Since RTSP responses can be cached, it's important to explicitly copy the entire object to prevent accidental
   * overwriting of stored headers.
   *
   * @param response RTSP response to copy.
   * @return A new RTSP response that's a deep copy of the provided response.
   */
  private RtspResponse copyResponse(RtspResponse response) {
    Preconditions.checkNotNull(response);

    return new ResponseBuilder(response).result();
  }

  /**
   * Sends information to the relay service about how to relay packets between a device and a client.
   *
   * @param clientSession ClientSession that is associated with the relay service group.
   * @param deviceMulticastHost Multicast host IP returned by the device.
   * @param devicePorts RTP/RTCP port pair returned by the device.
   * @param clientHost IP host for the client.
   * @param clientPorts RTP/RTCP port pair provided by the client.
   */
  private void setupRelay(ClientSession clientSession, String deviceMulticastHost, Pair<Integer,
                          Integer> devicePorts, String clientHost, Pair<Integer, Integer> clientPorts) {
    Preconditions.checkNotNull(clientSession);
    Preconditions.checkNotNull(deviceMulticastHost);
    Preconditions.checkNotNull(devicePorts);
    Preconditions.checkNotNull(clientHost);
    Preconditions.checkNotNull(clientPorts);

    IRelayClient relayClient = controllerContext.getRelayClient();

    // The timeout passed to the relay service is: session timeout + 3 seconds.
    long relayTimeout = clientSession.getSessionTimeoutSeconds() + 3;

    HostAndPort clientRtpEndpoint = HostAndPort.fromParts(clientHost, clientPorts.getFirst());
    HostAndPort deviceRtpEndpoint = HostAndPort.fromParts(deviceMulticastHost, devicePorts.getFirst());
    MessageTypes.RelayConfiguation relayConfig = new MessageTypes.RelayConfiguation(deviceRtpEndpoint,
        clientRtpEndpoint, relayTimeout);

    String groupToken = relayClient.addRelay(relayConfig);
    clientSession.setRelayGroupToken(groupToken);

    relayConfig.setGroup(groupToken);

    relayConfig.setSourcePort(devicePorts.getSecond());
    relayConfig.setDestinationPort(clientPorts.getSecond());

    relayClient.addRelay(relayConfig);
  }

  /**
   * Parses port pairs from a Transport header. In RTSP, port pairs are denoted by a "X-Y" dash separated port number
   * format where the first number is the RTP port and the second number is the RTCP port.
   *
   * @param transportHeader Value of the Transport header.
   * @param portIdentifier String used to depict the port pair value (example: "port=X-Y" or "client_port=X-Y").
   *                       X/Y values aren't parsed using this method.
   * @return A (RTP port, RTCP port) value pair; a single port X gives (X, X + 1).
   */
  private Pair<Integer, Integer> getPortPair(String transportHeader, String portIdentifier) {
    Preconditions.checkNotNull(transportHeader);
    Preconditions.checkNotNull(portIdentifier);
    Preconditions.checkArgument(!portIdentifier.isEmpty());

    Pattern portPattern = Pattern.compile(String.format("%s\\s*=\\s*(\\d+)(-(\\d+))?", portIdentifier));

    Integer port1 = -1;
    Integer port2 = -1;

    /*
      Transport headers are delimited by a ";". We're searching for the section that contains
      "<portIdentifier>=X-Y", ignoring surrounding whitespace.
     */
    for (String transportHeaderSection : transportHeader.split(";")) {
      transportHeaderSection = transportHeaderSection.trim();
      Matcher matcher = portPattern.matcher(transportHeaderSection);

      if (matcher.matches()) {
        // Group 3 is there only when the section gives a "X-Y" range.
        if (matcher.group(3) != null) {
          port1 = Integer.valueOf(matcher.group(1)); // RTP port
          port2 = Integer.valueOf(matcher.group(3)); // RTCP port
        } else {
          port1 = Integer.valueOf(matcher.group(1)); // RTP port
          port2 = port1 + 1; // RTCP port: the next one up, as RTP pairs them
        }
        break;
      }
    }

    return Pair.createPair(port1, port2);
  }

  /**
   * Attempts to get the multicast host from a transport header value.
   *
   * @param transportHeader Value of the Transport header.
   * @return The transport destination host IP, if present. Otherwise, returns Optional.absent()
   */
  private Optional<String> getDestinationHost(String transportHeader) {
    Preconditions.checkNotNull(transportHeader);

    Pattern destinationPattern = Pattern.compile(String.format("%s\\s*=\\s*(\\S+)", "destination"));
    Optional<String> destinationHost = Optional.absent();

    for (String transportHeaderSection : transportHeader.split(";")) {
      transportHeaderSection = transportHeaderSection.trim();
      Matcher matcher = destinationPattern.matcher(transportHeaderSection);

      if (matcher.matches()) {
        destinationHost = Optional.of(matcher.group(1));

        break;
      }
    }

    return destinationHost;
  }

  /**
   * Attempts to parse the the RTSP session timeout value. If not found, returns Optional.absent().
   *
   * @param sessionHeader RTSP Session header value.
   * @return RTSP session timeout, in seconds.
   */
  private Optional<Long> getSessionTimeout(String sessionHeader) {
    Preconditions.checkNotNull(sessionHeader);

    Pattern timeoutPattern = Pattern.compile(String.format("%s\\s*=\\s*(\\d+)", "timeout"));
    Optional<Long> timeout = Optional.absent();

    Matcher matcher = timeoutPattern.matcher(sessionHeader);

    if (matcher.find()) {
      timeout = Optional.of(Long.valueOf(matcher.group(1)));
    }

    return timeout;
  }
}
