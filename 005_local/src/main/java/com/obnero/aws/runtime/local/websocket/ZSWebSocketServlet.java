package com.obnero.aws.runtime.local.websocket;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class ZSWebSocketServlet extends WebSocketServlet {
    private static final int KB = 1024;
    public  void configure(WebSocketServletFactory webSocketServletFactory){
        // Each accepted upgrade gets its own ZSWebSocketAdapter instance.
        webSocketServletFactory.register(ZSWebSocketAdapter.class);
        // 32 * 1024 = 32768. Jetty rejects text messages larger than this.
        webSocketServletFactory.getPolicy().setMaxTextMessageSize(32 * KB);
    }
}
