/*
 * Tracks one RTSP client session under a random UUID id and registers it in the ControllerContext
 * during construction. When the timeout is positive, a single-thread scheduler runs a one-shot
 * deadline task that removes the session from the context and shuts the scheduler down. Each
 * refresh cancels the pending task and schedules a new full-length one. Once a group token has
 * been set, refresh also refreshes the relay group through the relay client. With a zero timeout
 * no scheduler is created, and the session stays in the context until other code removes it.
 */
package com.meldavik.stargate.rtsp.controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an RTSP client session.
 * All operations on this class require that RTSP client session information is available.
 */
public class ClientSession {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSession.class);

    private HostAndPort clientHostAndPort;
    private String sessionId;
    private ControllerContext controllerContext;
    /**
     * Absent until setRelayGroupToken is called; refresh only calls the relay client when a token
     * is present.
     */
    private Optional<String> relayGroupToken = Optional.absent();

    /**
     * Zero disables the deadline; the constructor rejects negative values.
     */
    private long sessionTimeoutSeconds;
    /**
     * This field and deadlineTimerFuture stay null when the timeout is zero, which is safe only
     * because refresh checks the timeout before touching them.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private ScheduledFuture<?> deadlineTimerFuture;

    private static final long DEFAULT_TIMEOUT_SECONDS = 60;

    /**
     * Create a new ClientSession using the {@value DEFAULT_TIMEOUT_SECONDS} session timeout.
     */
    public ClientSession (HostAndPort clientHostAndPort, ControllerContext controllerContext) {
        this(clientHostAndPort, DEFAULT_TIMEOUT_SECONDS, controllerContext);
    }

    /**
     * Create a new ClientSession with the given session timeout.  If the session timeout
     * is zero, the deadline timer is not started and the session is maintained indefinitely.
     */
    public ClientSession (HostAndPort clientHostAndPort, long sessionTimeoutSeconds, ControllerContext controllerContext) {

        checkNotNull(clientHostAndPort);
        checkArgument(sessionTimeoutSeconds >= 0);
        checkNotNull(controllerContext);

        this.clientHostAndPort = clientHostAndPort;
        // The id is generated first because it is both the key used in the context and part of the
        // timer thread's name.
        this.sessionId = UUID.randomUUID().toString();
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
        this.controllerContext = controllerContext;
        // Registering before the timer starts means the deadline task's removal can only follow
        // this add, never precede it.
        this.controllerContext.addClientSession(sessionId, this);

        startSessionDeadlineTimer();
    }

    private void startSessionDeadlineTimer () {
        if (sessionTimeoutSeconds > 0) {
            LOG.info("Initializing scheduled executor service.");
            ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setNameFormat(String.format("client-session-%s-deadline-timer", sessionId))
                    .build();
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
            // Cancelled deadline tasks leave the queue at once, so frequent refreshes do not pile
            // up dead tasks that would otherwise wait out their original delays.
            scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
            deadlineTimerFuture = createDeadlineTimerTask();
        } else {
            LOG.info("Session timeout was set to 0. Assuming no timeout applies.");
        }
    }

    private ScheduledFuture<?> createDeadlineTimerTask () {

        LOG.debug("Resetting deadline timer for {} seconds.", sessionTimeoutSeconds);

        // One-shot task: if no refresh comes within sessionTimeoutSeconds (60 s with the default
        // constructor), it unregisters the session and stops the executor so its thread can end.
        return scheduledThreadPoolExecutor.schedule(new Runnable() {
            @Override
            public void run () {
                try {
                    LOG.info("Refresh deadline has been reached for client session {}. Removing from controller context.", sessionId);
                    controllerContext.removeClientSession(sessionId);
                    scheduledThreadPoolExecutor.shutdown();
                } catch (Throwable ex) {
                    LOG.error("Caught unhandled exception in deadline timer Runnable.", ex);
                }
            }
        }, sessionTimeoutSeconds, TimeUnit.SECONDS);
    }

    /**
     * Refresh the deadline timer of this {@code ClientSession} and any {@code IRelayClient} session
     * associated with it.  If the session timeout for this {@code ClientSession} is zero,
     * this method has no effect.
     */
    public void refresh () {
        if (sessionTimeoutSeconds > 0) {

            // The lock makes cancel-and-reschedule a single step, so two concurrent refreshes
            // cannot leave two live deadline tasks with only one of them referenced.
            synchronized (this) {
                // Refresh deadline timer
                LOG.debug("Refreshing deadline timer for client session {}.", sessionId);
                // Passing false lets a deadline task that is already running finish rather than be
                // interrupted.
                deadlineTimerFuture.cancel(false);
                deadlineTimerFuture = createDeadlineTimerTask();

                // Refresh relay client session, if applicable
                if (relayGroupToken.isPresent()) {
                    LOG.debug("Refreshing relay group {} for client session {}.", relayGroupToken.get(), sessionId);
                    controllerContext.getRelayClient().refresh(relayGroupToken.get());
                }
            }

        } else {
            LOG.debug("No deadline timer is in effect, but I'm refreshed all the same.");
        }
    }

    public HostAndPort getClientHostAndPort () {
        return clientHostAndPort;
    }

    public long getSessionTimeoutSeconds () {
        return sessionTimeoutSeconds;
    }

    public String getSessionId () {
        return sessionId;
    }

    /**
     * Package-private; it changes only this field, not the key the context already holds for this
     * session.
     */
    void setSessionId (String sessionId) {
        this.sessionId = sessionId;
    }

    public Optional<String> getRelayGroupToken () {
        return this.relayGroupToken;
    }

    /**
     * A null token is rejected; the Optional wrapper is what lets refresh tell whether a relay
     * group applies.
     */
    public void setRelayGroupToken (String relayGroupToken) {
        checkNotNull(relayGroupToken);
        this.relayGroupToken = Optional.of(relayGroupToken);
    }
}
