package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.client.RtspClient;
import com.meldavik.stargate.rtsp.client.RtspClientException;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.math.RoundingMode;
import java.net.URI;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles communication between the RTSP proxy server and a device. This class handles RTSP message
 * synchronization, stores/updates information about the status of the device, and logic related to individual device
 * management.
 */
public class DeviceConnection {
  private static final Logger LOG = LoggerFactory.getLogger(DeviceConnection.class);
  private HostAndPort deviceEndpoint;
  private final String baseDeviceUri;
  private ControllerContext controllerContext;
  private AtomicLong atomicCSeq = new AtomicLong(1);
  private volatile Optional<String> sessionId = Optional.absent();
  private RtspClient rtspClient = new RtspClient();
  private static final Pattern TIMEOUT_PATTERN = Pattern.compile("timeout\\s*=\\s*(\\d+)");
  private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
  private ScheduledFuture<?> connectionHealthCheckFuture;
  private Runnable connectionHealthCheckRunnable;
  // If a SETUP response isn't received and successfully processed by the DeviceConnection, use a default timeout.
  private int sessionTimeoutSeconds = 60;

  public DeviceConnection(HostAndPort deviceEndpoint, ControllerContext controllerContext) {
    Preconditions.checkNotNull(deviceEndpoint);
    Preconditions.checkNotNull(controllerContext);


    String host = deviceEndpoint.getHostText();
    int port = deviceEndpoint.getPortOrDefault(554);

    this.deviceEndpoint = HostAndPort.fromParts(host, port);
    this.baseDeviceUri = String.format("rtsp://%s:%d/stream1m", host, port);
    this.controllerContext = controllerContext;
    this.controllerContext.addDeviceConnection(deviceEndpoint, this);

    initializeConnectionHealthCheckRunnable();
    startSchedulingExecutor();
  }

  /**
   * Connects to the device.
   *
   * @throws RtspClientException Connection errors.
   */
  public void connect() throws RtspClientException {
    rtspClient.connect(deviceEndpoint.getHostText(), deviceEndpoint.getPort());
    startConnectionCheckTimer();
  }

  /**
   * Disconnects from the device.
   *
   * @throws RtspClientException Connection errors.
   */
  public void disconnect() throws RtspClientException {
    stopConnectionCheckTimer();
    rtspClient.disconnect();
  }

  /**
   * Returns whether or not the DeviceConnection is connected to the device.
   *
   * @return Connection status.
   */
  public boolean isConnected() {
    return rtspClient.isConnected();
  }

  /**
   * Wraps the sendRequest method that takes an RTSP request and a boolean. This method provides a default behavior
   * of attempting to send a request with retries if the first attempt fails.
   *
   * @param request RTSP request to send to the device.
   * @return RTSP response from device.
   * @throws RtspClientException Connection issues.
   */
  public RtspResponse sendRequest(RtspRequest request) throws RtspClientException {
    Preconditions.checkNotNull(request);

    return sendRequest(request, true);
  }

  /**
   * Sends an RTSP request to the device. This method also sets the CSeq/Session headers and processing for a SETUP
   * response.
   *
   * @param request RTSP request to send to the device.
   * @param attemptRetries Whether or not to attempt multiple retries if the initial request fails.
   * @return RTSP response from device.
   *
   * @throws RtspClientException Connection issues.
   */
  private RtspResponse sendRequest(RtspRequest request, boolean attemptRetries) throws RtspClientException {
    Preconditions.checkNotNull(request);

    if (!isConnected()) {
      connect();
    }

    request.setHeader("CSeq", this.getNextCSeq());

    synchronized(this) {
      if (sessionId.isPresent()) {
        request.setHeader("Session", sessionId.get());
      }
    }

    RtspResponse response;

    if (attemptRetries) {
      response = sendRequestWithRetries(request);
    } else {
      response = rtspClient.sendRequest(request);
    }

    if (RtspMethods.SETUP.equals(request.method())) {
      processSetupResponse(response);
    }

    return response;
  }

  /**
   * Sends an RTSP request to the device. If the initial request fails, a predetermined amount of retry attempts will
   * be made.
   *
   * @param request RTSP request to send to the device.
   * @return RTSP response from device.
   *
   * @throws RtspClientException Connection issues.
   */
  private RtspResponse sendRequestWithRetries(RtspRequest request) throws RtspClientException {
    Preconditions.checkNotNull(request);

    int maxAttempts = 3;

    for (int i = 1; i <= maxAttempts; i++) {
      try {
        LOG.info("Sending request to device {}. Attempt {}.", deviceEndpoint, i);
        return rtspClient.sendRequest(request);
      } catch (RtspClientException ex) {
        LOG.error("Received an error while sending the request. Attempting to reset connection.");
        resetDeviceConnection();
      }
    }

    String errorMessage = String.format("Unable to send request to device %s after retries.", deviceEndpoint);
    LOG.error(errorMessage);
    throw new RtspClientException(errorMessage);
  }

  /**
   * Parses and stores the session time out/session ID from an RTSP SETUP response from the device.
   *
   * @param response RTSP response from the device.
   */
  void processSetupResponse(RtspResponse response) {
    Preconditions.checkNotNull(response);

    HttpResponseStatus status = response.status();

    if (RtspResponseStatuses.OK.equals(status)) {
      synchronized(this) {
        // If a session is already established, don't process the response.
        if (!sessionId.isPresent()) {
          String sessionHeader = response.headers().get("Session");

          if (sessionHeader != null) {
            /*
              Process the Session header in the format:
              Session: session-id[; timeout=delta-seconds]
             */
            String[] sessionHeaderParts = sessionHeader.split(";");

            String sessionIdPart = sessionHeaderParts[0].trim();

            LOG.info("Setting device {} session id to: {}.", deviceEndpoint, sessionIdPart);
            sessionId = Optional.fromNullable(sessionIdPart);

            if (sessionHeaderParts.length > 1) {
              Matcher timeoutMatcher = TIMEOUT_PATTERN.matcher(sessionHeaderParts[1].trim());
              if (timeoutMatcher.matches()) {
                String timeoutStr = timeoutMatcher.group(1);

                LOG.info("Setting device {} session timeout to: {} seconds.", deviceEndpoint, timeoutStr);
                sessionTimeoutSeconds = Integer.parseInt(timeoutStr);

                // Update the keep-alive timer after the session timeout is received and processed.
                startConnectionCheckTimer();
              }
            }
          }
        }
      }
    } else {
      LOG.error("Got an unexpected SETUP response. {} / {}", status.code(), status.reasonPhrase());
    }
  }

  synchronized Optional<String> getSessionId() {
    return sessionId;
  }

  synchronized void setSessionId(String sessionId) {
    this.sessionId  = Optional.fromNullable(sessionId);
  }

  /**
   * Initializes the DeviceConnection executor service. This only needs to happen once, during construction.
   */
  void startSchedulingExecutor() {
    if (scheduledThreadPoolExecutor == null) {
      LOG.info("Initializing scheduled executor service.");
      ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(
          String.format("device-connection-%s-health-monitor", deviceEndpoint)).build();
      scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
      scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
    } else {
      LOG.warn("Scheduled executor service has already been started.");
    }
  }

  /**
   * Shuts down the DeviceConnection executor service.
   */
  void stopSchedulingExecutor() {
    if (scheduledThreadPoolExecutor != null) {
      LOG.info("Shutting down scheduled executor service.");
      scheduledThreadPoolExecutor.shutdown();
      scheduledThreadPoolExecutor = null;
    } else {
      LOG.warn("Scheduled executor service is not currently running.");
    }
  }

  /**
   * Starts a timer on a regular interval based on the timeout that was specified in the SETUP response (90% of the
   * time by default).  This timer will periodically send a GET_PARAMETER request to the device to check the
   * connection.
   */
  private void startConnectionCheckTimer() {
    // Before starting a connection timer, cancel any existing repeating timers.
    stopConnectionCheckTimer();

    if (scheduledThreadPoolExecutor != null) {
      long timerInterval = DoubleMath.roundToLong(0.9 * sessionTimeoutSeconds, RoundingMode.FLOOR);
      connectionHealthCheckFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(
          connectionHealthCheckRunnable, timerInterval, timerInterval, TimeUnit.SECONDS);
    } else {
      LOG.warn("Can't schedule connection health checker. Scheduler service is null!");
    }
  }

  /**
   * Attempts to cancel the scheduled connection check future if it's running.
   */
  private void stopConnectionCheckTimer() {
    if (connectionHealthCheckFuture != null) {
      LOG.info("Canceling existing connection health check scheduled task.");
      connectionHealthCheckFuture.cancel(false);
    }
  }

  /**
   * Sends the connection health check GET_PARAMETER request to the device, or a TEARDOWN if no client sessions use
   * the device anymore. If the request fails, the connection to the device will be reset.
   */
  synchronized void sendConnectionHealthCheck() {
    if (sessionId.isPresent()) {
      // If nobody is connected to the device, send a teardown, else send keep-alive get parameter.
      if (controllerContext.getClientSessionIdsForDevice(deviceEndpoint).isEmpty()) {
        LOG.info("No more client sessions are using device {}.", deviceEndpoint);
        LOG.info("Sending TEARDOWN for device {}. Session: {}", deviceEndpoint, sessionId.get());

        try {
          RtspResponse response = sendRequest(generateEmptyBodyRequest(RtspMethods.TEARDOWN), false);
          HttpResponseStatus status = response.status();

          if (RtspResponseStatuses.OK.equals(status)) {
            LOG.info("TEARDOWN completed for device {}. Session: {}", deviceEndpoint, sessionId.get());

            sessionId = Optional.absent();
          } else {
            String errorMessage = String.format("Got an unexpected status from device: %s. Response: %d / %s.",
                deviceEndpoint, status.code(), status.reasonPhrase());

            LOG.error(errorMessage);
            throw new RtspClientException(errorMessage);
          }
        } catch (RtspClientException ex) {
          resetDeviceConnection();
        }
      } else {
        LOG.debug("Checking RTSP device communication for device {}.", deviceEndpoint);

        try {
          RtspResponse keepAliveResponse = sendRequest(generateKeepAliveRequest(), false);
          HttpResponseStatus status = keepAliveResponse.status();

          if (!RtspResponseStatuses.OK.equals(status)) {
            String errorMessage = String.format("Got an unexpected status from device: %s. Response: %d / %s.",
                deviceEndpoint, status.code(), status.reasonPhrase());

            LOG.error(errorMessage);
            throw new RtspClientException(errorMessage);
          } else {
            LOG.debug("RTSP connection appears to be in good health for device {}.", deviceEndpoint);
          }
        } catch (RtspClientException ex) {
          resetDeviceConnection();
        }
      }
    }
  }

  /**
   * Attempts to disconnect and reconnect the RTSP client used to communicate with the device.
   */
  private void resetDeviceConnection() {
    LOG.info("Attempting to disconnect/reconnect with device {}.", deviceEndpoint);

    try {
      rtspClient.disconnect();
      rtspClient.connect(deviceEndpoint.getHostText(), deviceEndpoint.getPort());

      LOG.info("Successfully reset connection to device {}.", deviceEndpoint);
    } catch (RtspClientException ex) {
      LOG.error("Reconnection attempt failed.", ex);
    }
  }

  private RtspRequest generateEmptyBodyRequest(HttpMethod method) {
    return new RtspRequest(method, URI.create(baseDeviceUri));
  }

  /**
   * Generates a `GET_PARAMETER` request that can be used as a keep-alive/connection status ping.
   *
   * @return GET_PARAMETER request.
   */
  private RtspRequest generateKeepAliveRequest() {
    return generateEmptyBodyRequest(RtspMethods.GET_PARAMETER);
  }

  /**
   * Initializes the Runnable that will be used for periodically checking (pinging) the device connection.
   */
  private void initializeConnectionHealthCheckRunnable() {
    this.connectionHealthCheckRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          sendConnectionHealthCheck();
        } catch (Throwable ex) {
          LOG.error("Caught unhandled exception in connection health check Runnable.", ex);
        }
      }
    };
  }

  Runnable getConnectionHealthCheckRunnable() {
    return connectionHealthCheckRunnable;
  }

  void setConnectionHealthCheckRunnable(Runnable connectionHealthCheckRunnable) {
    this.connectionHealthCheckRunnable = connectionHealthCheckRunnable;
  }

  private long getNextCSeq() {
    long nextCSeq = atomicCSeq.getAndIncrement();
    atomicCSeq.compareAndSet(Long.MAX_VALUE, 1);
    return nextCSeq;
  }

  /**
   * Replaces the default RtspClient with the provided RtspClient. This is primarily for testing purposes.
   *
   * @param rtspClient RtspClient meant to replace the underlying default RtspClient. Must not be null.
   */
  void setRtspClient(RtspClient rtspClient) {
    this.rtspClient = rtspClient;
  }

  int getSessionTimeout() {
    return sessionTimeoutSeconds;
  }
}
