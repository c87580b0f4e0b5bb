/*
 * Holds the controller's shared state in three concurrent maps: device endpoint to device
 * connection, session id to client session, and device endpoint to the set of session ids
 * registered for it. It also holds the relay client given at construction. Sessions are added and
 * removed by id, while the register and unregister methods link ids to devices. Removing a session
 * purges its id from every device's set, and removing a device connection drops that device's
 * whole set. Session lookups return an Optional, and id sets are returned as immutable copies.
 */
package com.meldavik.stargate.rtsp.controller;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.relay.client.IRelayClient;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds context available at the Controller.
 */
public class ControllerContext {

    private static final Logger LOG = LoggerFactory.getLogger(ControllerContext.class);

    private IRelayClient relayClient;

    // Map device endpoints to device connections
    private ConcurrentMap<HostAndPort, DeviceConnection> deviceEndpointToDeviceConnectionMap =
            new ConcurrentHashMap<HostAndPort, DeviceConnection>();

    // Map RTSP session ID's to client sessions
    private ConcurrentMap<String, ClientSession> sessionIdToClientSessionMap =
            new ConcurrentHashMap<String, ClientSession>();

    // Map device endpoints to client session IDs
    private ConcurrentMap<HostAndPort, Set<String>> deviceEndpointToClientSessionIdsMap =
            new ConcurrentHashMap<HostAndPort, Set<String>>();

    /**
     * The relay client is kept for the life of the context and served to sessions through
     * getRelayClient.
     */
    public ControllerContext (IRelayClient relayClient) {
        this.relayClient = relayClient;
    }

    public IRelayClient getRelayClient () {
        return relayClient;
    }

    // DeviceConnection

    public boolean hasDeviceConnection (HostAndPort deviceEndpoint) {
        checkNotNull(deviceEndpoint);
        // True only for connections stored with addDeviceConnection; getDeviceConnection does not
        // itself store the connections it creates.
        return deviceEndpointToDeviceConnectionMap.containsKey(deviceEndpoint);
    }

    public DeviceConnection getDeviceConnection (HostAndPort deviceEndpoint) {

        checkNotNull(deviceEndpoint);

        // One read, so a connection removed meanwhile is never returned as null.
        DeviceConnection connection = deviceEndpointToDeviceConnectionMap.get(deviceEndpoint);
        if (connection != null) {
            LOG.debug("Returning pre-existing DeviceConnection for device {}.", deviceEndpoint);
            return connection;

        } else {
            LOG.debug("Creating new DeviceConnection for device {}.", deviceEndpoint);
            // This method does not put the new connection in the map; the connection receives this
            // context as an argument.
            return new DeviceConnection(deviceEndpoint, this);
        }
    }

    public void addDeviceConnection (HostAndPort deviceEndpoint, DeviceConnection deviceConnection) {
        checkNotNull(deviceEndpoint);
        checkNotNull(deviceConnection);
        LOG.debug("Adding device connection for endpoint {}.", deviceEndpoint);
        // A second add for the same endpoint replaces the first entry in the map.
        deviceEndpointToDeviceConnectionMap.put(deviceEndpoint, deviceConnection);
    }

    public void removeDeviceConnection (HostAndPort deviceEndpoint) {
        checkNotNull(deviceEndpoint);
        LOG.debug("Removing device connection for endpoint {}.", deviceEndpoint);
        deviceEndpointToDeviceConnectionMap.remove(deviceEndpoint);
        // Dropping the device's id set unlinks its sessions from it, but the sessions themselves
        // stay in the session map.
        deviceEndpointToClientSessionIdsMap.remove(deviceEndpoint);
    }

    // ClientSession

    public boolean hasClientSession (String clientSessionId) {
        checkNotNull(clientSessionId);
        return sessionIdToClientSessionMap.containsKey(clientSessionId);
    }

    public Optional<ClientSession> getClientSession (String clientSessionId) {
        checkNotNull(clientSessionId);
        // An unknown id gives Optional.absent() instead of null.
        return Optional.fromNullable(sessionIdToClientSessionMap.get(clientSessionId));
    }

    public void addClientSession (String clientSessionId, ClientSession clientSession) {
        checkNotNull(clientSessionId);
        checkNotNull(clientSession);
        LOG.debug("Adding client session with id {}.", clientSessionId);
        // Adding under an id that is already present replaces the stored session.
        sessionIdToClientSessionMap.put(clientSessionId, clientSession);
    }

    public void removeClientSession (String clientSessionId) {
        checkNotNull(clientSessionId);
        LOG.debug("Removing client session with id {}.", clientSessionId);
        sessionIdToClientSessionMap.remove(clientSessionId);

        // Remove the session id from every stored set
        for (Map.Entry<HostAndPort, Set<String>> entry : deviceEndpointToClientSessionIdsMap.entrySet()) {
            HostAndPort deviceEndpoint = entry.getKey();
            Set<String> deviceClientSessionIds = entry.getValue();

            if (deviceClientSessionIds.remove(clientSessionId)) {
                LOG.debug("Removing client session with id {} from device {}.", clientSessionId, deviceEndpoint);
            }
        }
    }

    // Client Session <-> Device Connection interplay

    public ImmutableSet<String> getClientSessionIdsForDevice (HostAndPort deviceEndpoint) {
        checkNotNull(deviceEndpoint);

        Set<String> sessionIds = deviceEndpointToClientSessionIdsMap.get(deviceEndpoint);
        // An unknown endpoint yields an empty result rather than null.
        sessionIds = (sessionIds != null) ? sessionIds : Collections.emptySet();

        // The copy is a snapshot: later registrations or removals do not appear in it, and callers
        // cannot change the stored set through it.
        return new ImmutableSet.Builder<String>()
                .addAll(sessionIds)
                .build();
    }

    /**
     * Synchronized so that two threads cannot both find no set and each put their own, which would
     * lose one id; unregister holds the same lock, so a set cannot be removed between this lookup
     * and the add.
     */
    public synchronized void registerClientSessionIdForDevice (HostAndPort deviceEndpoint, String clientSessionId) {
        checkNotNull(deviceEndpoint);
        checkNotNull(clientSessionId);

        // Search for the current set of registered client sessions

        Set<String> sessionIds = deviceEndpointToClientSessionIdsMap.get(deviceEndpoint);
        if (sessionIds == null) {

            // Create a set for this endpoint
            LOG.debug("No client sessions currently registered for endpoint {}. Creating a new Set.", deviceEndpoint);
            // A concurrent set, so removeClientSession can iterate and remove ids from it without
            // holding this object's lock.
            sessionIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            deviceEndpointToClientSessionIdsMap.put(deviceEndpoint, sessionIds);
        }

        LOG.debug("Registering client session {} for device endpoint {}.", clientSessionId, deviceEndpoint);
        sessionIds.add(clientSessionId);
    }

    public synchronized void unregisterClientSessionForDevice (HostAndPort deviceEndpoint, String clientSessionId) {
        checkNotNull(deviceEndpoint);
        checkNotNull(clientSessionId);

        // Look for the set of sessions

        Set<String> sessionIds = deviceEndpointToClientSessionIdsMap.get(deviceEndpoint);
        if (sessionIds != null) {

            LOG.debug("Unregistering client session {} for device endpoint {}.", clientSessionId, deviceEndpoint);
            // Removing an id that is not present changes nothing, and the emptiness check still
            // runs.
            sessionIds.remove(clientSessionId);

            // If we've got an empty set, remove it from the map
            if (sessionIds.isEmpty()) {
                LOG.debug("No more client sessions are registered for device endpoint {}. Removing Set.", deviceEndpoint);
                // Example: with only id a registered, unregistering a empties the set, so the
                // endpoint's entry is removed and a later register creates a fresh set.
                deviceEndpointToClientSessionIdsMap.remove(deviceEndpoint);
            }
        }
    }
}
