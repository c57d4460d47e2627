/*
 * Jackson-mapped types for web socket traffic. A WebSocketMessage pairs a routing header with a
 * body; the header holds the connection id, the access token and the application paths for
 * connect, disconnect and message events. A header can also be built from the parameters of a
 * connect request. The body keeps queryParams as its own property and collects every other JSON
 * property into one map. The any-setter fills that map on read and the any-getter writes it back
 * flat, so unknown fields survive a round trip.
 */
package com.obnero.core.model.ws.messaging;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages that cross a web socket: a header that says where the message goes and a body
 */
public class Models {

    public static class WebSocketMessageHeader {
        private String connectionId;
        private String accessToken;
        private String appConnectResourcePath;
        private String appDisconnectResourcePath;
        private String appMessageResourcePath;

        /**
         * Makes the header from the parameters of a connect request, taking the first value of each
         */
        public static WebSocketMessageHeader fromConnectParameterMap(String connectionId, Map<String, List<String>> parameters) {
            // A missing parameter or an empty value list leaves that field null; a null map gives
            // a header with only the connection id set.
            WebSocketMessageHeader header = new WebSocketMessageHeader();
            header.setConnectionId(connectionId);
            header.setAccessToken(first(parameters, "accessToken"));
            header.setAppConnectResourcePath(first(parameters, "appConnectResourcePath"));
            header.setAppDisconnectResourcePath(first(parameters, "appDisconnectResourcePath"));
            header.setAppMessageResourcePath(first(parameters, "appMessageResourcePath"));
            return header;
        }

        private static String first(Map<String, List<String>> parameters, String name) {
            List<String> values = parameters == null ? null : parameters.get(name);
            // For accessToken=[a, b] this returns a; any further values are dropped.
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAppConnectResourcePath() {
            return appConnectResourcePath;
        }

        public void setAppConnectResourcePath(String appConnectResourcePath) {
            this.appConnectResourcePath = appConnectResourcePath;
        }

        public String getAppDisconnectResourcePath() {
            return appDisconnectResourcePath;
        }

        public void setAppDisconnectResourcePath(String appDisconnectResourcePath) {
            this.appDisconnectResourcePath = appDisconnectResourcePath;
        }

        public String getAppMessageResourcePath() {
            return appMessageResourcePath;
        }

        public void setAppMessageResourcePath(String appMessageResourcePath) {
            this.appMessageResourcePath = appMessageResourcePath;
        }
    }

    /**
     * A body keeps its query parameters and every other field it was sent with
     */
    public static class WebSocketMessageBody {
        /**
         * Never null: the setter turns null into an empty map, so readers can iterate it without
         * checking.
         */
        private Map<String, String> queryParams = new HashMap<>();
        /**
         * Final and filled only through setField; it holds every JSON property of the body other
         * than queryParams.
         */
        private final Map<String, Object> fields = new HashMap<>();

        public Map<String, String> getQueryParams() {
            return queryParams;
        }

        public void setQueryParams(Map<String, String> queryParams) {
            this.queryParams = queryParams == null ? new HashMap<>() : queryParams;
        }

        /**
         * Its entries are written as top-level properties of the body, not under a "fields" key.
         */
        @JsonAnyGetter
        public Map<String, Object> getFields() {
            return fields;
        }

        /**
         * Jackson calls this for each property that has no setter of its own; if a name repeats,
         * the last value wins.
         */
        @JsonAnySetter
        public void setField(String name, Object value) {
            fields.put(name, value);
        }
    }

    /**
     * The body type is a parameter, so subclasses can fix their own body class.
     */
    public static class WebSocketMessage<T extends WebSocketMessageBody> {
        private WebSocketMessageHeader webSocketMessageHeader;
        private T webSocketMessageBody;

        public WebSocketMessageHeader getWebSocketMessageHeader() {
            return webSocketMessageHeader;
        }

        public void setWebSocketMessageHeader(WebSocketMessageHeader webSocketMessageHeader) {
            this.webSocketMessageHeader = webSocketMessageHeader;
        }

        public T getWebSocketMessageBody() {
            return webSocketMessageBody;
        }

        public void setWebSocketMessageBody(T webSocketMessageBody) {
            this.webSocketMessageBody = webSocketMessageBody;
        }
    }

    /**
     * A ping uses the generic body, with no typed fields beyond queryParams.
     */
    public static class PingWSMessage extends WebSocketMessage<WebSocketMessageBody> {
    }
}
