/*
 * Bridges Jetty WebSocket events to the application's REST resources on the same local server. On
 * connect it registers the session in the Guice-provided WebSocketConnectionStore and posts a
 * header built from the upgrade request's query parameters to the app's connect path. Each text
 * message is parsed, stamped with the stored connection id and posted as JSON to the message path.
 * On close the same header is posted to the disconnect path. Every call targets
 * ZSHttpServer.getBaseUri with a Bearer token taken from the header, so the server must already be
 * started.
 */
package com.obnero.aws.runtime.local.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnero.aws.runtime.local.ZSHttpServer;
import com.obnero.aws.runtime.proxy.GuiceInjectorFactory;
import com.obnero.core.model.SerDeHelper;
import com.obnero.core.model.WebBaseUrl;
import com.obnero.core.model.ws.messaging.Models;
import com.obnero.websocket.WebSocketConnection;
import com.obnero.websocket.WebSocketConnectionStore;
import com.obnero.websocket.WebSocketMessageRegistry;
import com.obnero.ws.rs.client.WebClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class ZSWebSocketAdapter extends WebSocketAdapter {
    /**
     * Set in onWebSocketConnect and used as the lookup key in the connection store, so text and
     * close handling assume connect ran first.
     */
    private WebSocketRemoteConnection webSocketRemoteConnection;
    public ZSWebSocketAdapter() {
        super();
    }

    @Override
    public void onWebSocketConnect(Session sess) {
        // 10 * 60 * 1000 ms is a 10-minute idle timeout.
        sess.setIdleTimeout(10 * 60 * 1000);
        WebSocketConnectionStore webSocketConnectionStore = GuiceInjectorFactory.getInjector().getInstance(WebSocketConnectionStore.class);
        this.webSocketRemoteConnection = new WebSocketRemoteConnection(sess);
        // The store issues the id that later events look up through this connection object.
        String newConnectionId = webSocketConnectionStore.addWebSocketConnection(this.webSocketRemoteConnection);
        // Selects the connect path; close reuses postHeaderToUrl with a selector for the
        // disconnect path.
        Function<Models.WebSocketMessageHeader,String> appUrlRetriever = (Models.WebSocketMessageHeader msgHeader)->{return msgHeader.getAppConnectResourcePath(); };
        postHeaderToUrl(sess, newConnectionId, appUrlRetriever);
        super.onWebSocketConnect(sess);
    }

    private void postHeaderToUrl(Session sess, String newConnectionId, Function<Models.WebSocketMessageHeader, String> appUrlRetriever) {
        // Close also reads these upgrade parameters, so the disconnect header carries the same
        // token and parameters as connect.
        Map<String, List<String>> parameters = sess.getUpgradeRequest().getParameterMap();
        Models.WebSocketMessageHeader webSocketMessageHeader = Models.WebSocketMessageHeader.fromConnectParameterMap(newConnectionId, parameters);
        String appUrl = appUrlRetriever.apply(webSocketMessageHeader);
        // For example, an access token "abc" becomes the header value "Bearer abc".
        String authHeader = "Bearer " + webSocketMessageHeader.getAccessToken();
        String baseUrl = ZSHttpServer.getBaseUri().toString();
        WebBaseUrl webBaseUrl = new WebBaseUrl(authHeader,baseUrl);
        WebClient webClient = new WebClient(webBaseUrl);
        String result = webClient.postUrl(appUrl,webSocketMessageHeader, String.class).getOutput();
    }

    @Override
    public void onWebSocketText(String message) {
        WebSocketMessageRegistry webSocketMessageRegistry = GuiceInjectorFactory.getInjector().getInstance(WebSocketMessageRegistry.class);
        WebSocketConnectionStore webSocketConnectionStore = GuiceInjectorFactory.getInjector().getInstance(WebSocketConnectionStore.class);
        String connectionId = webSocketConnectionStore.getConnectionIdByWSConnection(webSocketRemoteConnection);
        Models.WebSocketMessage<? extends Models.WebSocketMessageBody> webSocketMessage = webSocketMessageRegistry.parseAsWebSocketMessage(message);
        //TODO: Decide on what we want to do i.e. either pass before connectionId or over line
        webSocketMessage.getWebSocketMessageHeader().setConnectionId(connectionId);
        Models.WebSocketMessageHeader webSocketMessageHeader =  webSocketMessage.getWebSocketMessageHeader();
        Models.WebSocketMessageBody webSocketMessageBody = webSocketMessage.getWebSocketMessageBody();
        assert webSocketMessageHeader != null;
        String appUrl =  webSocketMessageHeader.getAppMessageResourcePath();
        // Resolved on every message, so it reflects the running server's current URI.
        String baseUrl = ZSHttpServer.getBaseUri().toString();
        WebBaseUrl webBaseUrl = new WebBaseUrl("Bearer " + webSocketMessageHeader.getAccessToken(),baseUrl);
        WebClient webClient = new WebClient(webBaseUrl);
        MultivaluedMap<String, String> queryParams = getQueryParams(webSocketMessageBody);
        ObjectMapper objectMapper = SerDeHelper.createObjectMapperV2();
        String messageWithConnectionId;
        try {
            // Serialised after the connection id is set, so the posted JSON includes it.
            messageWithConnectionId = objectMapper.writeValueAsString(webSocketMessage);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        // The body's query parameters are appended to the message path.
        String result = webClient.postUrl(appUrl,messageWithConnectionId, String.class, null, queryParams).getOutput();
        super.onWebSocketText(message);
    }

    private MultivaluedMap<String, String> getQueryParams(Models.WebSocketMessageBody webSocketMessageBody) {
        // A null map yields an empty MultivaluedMap; otherwise each key gets exactly one value.
        Map<String, String> queryParamsMap = webSocketMessageBody.getQueryParams();
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        if(queryParamsMap != null) {
            queryParamsMap.forEach((key, value) -> queryParams.add(key, value));
        }
        return queryParams;
    }

    @Override
    public void onWebSocketClose( int statusCode,  String reason) {
            WebSocketConnectionStore webSocketConnectionStore = GuiceInjectorFactory.getInjector().getInstance(WebSocketConnectionStore.class);
            String connectionId = webSocketConnectionStore.getConnectionIdByWSConnection(webSocketRemoteConnection);
            // The disconnect notice is posted before the session is closed.
            postHeaderToUrl(getSession(),connectionId, (Models.WebSocketMessageHeader msgHeader)->{return msgHeader.getAppDisconnectResourcePath(); });
            getSession().close(statusCode,reason);
            super.onWebSocketClose(statusCode, reason);
    }

    /**
     * Inner class wrapping the Jetty session so the connection store can check, send to and close
     * this client.
     */
    public class WebSocketRemoteConnection extends WebSocketConnection {
        private final Session session;

        public WebSocketRemoteConnection(Session session) {
            this.session = session;
        }

        public WebSocketConnection open(WebSocketMessageRegistry webSocketMessageRegistry) {
            // The session is already open when this wrapper is created, so opening it again is
            // rejected.
            throw new IllegalStateException("A remote connection cannot be opened");
        }

        @Override
        public boolean isOpen() {
            return session.isOpen();
        }

        public void send(String strMessage) {
            try {
                session.getRemote().sendString(strMessage);
            } catch (IOException e) {
                // The IOException is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        public void close() {
            session.close();
        }
    }
}
