package com.obnero.websocket;

/**
 * One end of a web socket
 */
public abstract class WebSocketConnection {

    public abstract WebSocketConnection open(WebSocketMessageRegistry webSocketMessageRegistry);

    public abstract boolean isOpen();

    public abstract void send(String message);

    public abstract void close();
}
