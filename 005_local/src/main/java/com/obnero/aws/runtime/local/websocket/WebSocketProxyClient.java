/*
 * WebClient subclass whose connect posts the connection id to the given path, which is resolved
 * against the base URL, and reads the reply as a String.
 */
package com.obnero.aws.runtime.local.websocket;

import com.obnero.core.model.WebBaseUrl;
import com.obnero.ws.rs.client.WebClient;

public class WebSocketProxyClient extends WebClient {
    public WebSocketProxyClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl);
    }

    public void connect(String path, String connectionId) {
        this.postUrl(path, connectionId, String.class);
    }
}
