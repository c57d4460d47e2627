/*
 * Keeps connections in a concurrent map under random UUID keys, which are handed out when a
 * connection is added. Looking up the key of a connection scans every entry.
 */
package com.obnero.websocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The open web socket connections by their ids
 */
@Singleton
public class WebSocketConnectionStore {

    private final Map<String, WebSocketConnection> connections = new ConcurrentHashMap<>();

    /**
     * @return The new id of the connection
     */
    public String addWebSocketConnection(WebSocketConnection webSocketConnection) {
        // The id is random, so adding the same connection object twice stores it under two ids.
        String connectionId = UUID.randomUUID().toString();
        connections.put(connectionId, webSocketConnection);
        return connectionId;
    }

    public String getConnectionIdByWSConnection(WebSocketConnection webSocketConnection) {
        // Compares by identity, not equals, and scans every entry; returns null when the
        // connection is not stored, and whichever id the scan meets first when it is stored twice.
        return connections.entrySet().stream()
                .filter(entry -> entry.getValue() == webSocketConnection)
                .map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }
}
