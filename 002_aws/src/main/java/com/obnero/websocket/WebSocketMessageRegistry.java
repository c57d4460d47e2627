/*
 * Parses message text into a WebSocketMessage with the generic body type, using the lenient
 * mapper, so unknown top-level properties are skipped while unknown body properties go into the
 * body's field map. A missing header or body is replaced with an empty instance, so callers can
 * read either without a null check. Text that does not parse is thrown as IllegalArgumentException
 * with the message quoted.
 */
package com.obnero.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.obnero.core.model.SerDeHelper;
import com.obnero.core.model.ws.messaging.Models;

import javax.inject.Singleton;

/**
 * Reads the text of a web socket message as a {@link Models.WebSocketMessage}
 */
@Singleton
public class WebSocketMessageRegistry {

    public Models.WebSocketMessage<? extends Models.WebSocketMessageBody> parseAsWebSocketMessage(String message) {
        try {
            Models.WebSocketMessage<Models.WebSocketMessageBody> webSocketMessage = SerDeHelper.createObjectMapperV2()
                    .readValue(message, new TypeReference<Models.WebSocketMessage<Models.WebSocketMessageBody>>() { });
            if (webSocketMessage.getWebSocketMessageHeader() == null) {
                webSocketMessage.setWebSocketMessageHeader(new Models.WebSocketMessageHeader());
            }
            if (webSocketMessage.getWebSocketMessageBody() == null) {
                webSocketMessage.setWebSocketMessageBody(new Models.WebSocketMessageBody());
            }
            return webSocketMessage;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not a web socket message: " + message, e);
        }
    }
}
