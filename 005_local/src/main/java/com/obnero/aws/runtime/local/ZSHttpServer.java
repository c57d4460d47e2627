/*
 * Runs a local Jetty server that hosts Jersey REST resources and a WebSocket endpoint under one
 * context path. main builds the instance and calls init, which configures both servlets, starts
 * the server and then blocks in join until the server stops. The server is kept in a static field
 * so getBaseUri lets the WebSocket adapter call back into this same server, which means init must
 * have started it first. A configuration context is set through ProxyConfigurationManager just for
 * the start and removed through ConfigurationManager once start returns.
 */
package com.obnero.aws.runtime.local;

import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.aws.runtime.local.websocket.ZSWebSocketServlet;
import com.obnero.aws.runtime.proxy.ProxyConfigurationManager;

import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.LifeCycle;
import org.glassfish.jersey.servlet.ServletContainer;

public class ZSHttpServer {

    /**
     * Null until init runs, so calling getBaseUri before then throws a NullPointerException.
     */
    private static Server jettyServer = null;

    public String getRESTPackageName() {
        return System.getenv("packageName");
    }

    public String getAppCode() {
        // A system property takes precedence over an environment variable; null when neither is
        // set, which leaves the context path at "/".
        if (System.getProperty("appCode") != null) {
            return System.getProperty("appCode");
        } else if (System.getenv("appCode") != null) {
            return System.getenv("appCode");
        }
        return null;
    }

    public int getPort() {
        return 9999;
    }


    public static URI getBaseUri() {
        return jettyServer.getURI();
    }

    public void init() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);

        String contextPath = "/";
        // For example, an appCode of "shop" gives context path "/shop", so REST resources sit
        // under /shop/ and the WebSocket endpoint under /shop/ws/.
        if(getAppCode() != null) {
            contextPath += getAppCode();
        }
        context.setContextPath(contextPath);
        jettyServer = new Server(getPort());

        jettyServer.setHandler(context);
        ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
        ServletHolder webSocketServlet = context.addServlet(ZSWebSocketServlet.class,"/ws/*");

        // Jetty starts lower init orders first, so the WebSocket servlet (0) is initialised before
        // Jersey (1).
        jerseyServlet.setInitOrder(1);
        webSocketServlet.setInitOrder(0);
        // Jersey scans the packages named by the packageName environment variable for resources.
        jerseyServlet.setInitParameter("jersey.config.server.provider.packages", getRESTPackageName());
        jerseyServlet.setInitParameter("javax.ws.rs.Application", "com.obnero.aws.runtime.proxy.CustomJerseyApplication");

        try {
            ProxyConfigurationManager.setConfigurationContext();
            jettyServer.start();
            ConfigurationManager.removeConfigurationContext();
            // Blocks the calling thread until the server stops, so main does not return while the
            // server runs.
            jettyServer.join();
        } catch (Exception e) {
            e.printStackTrace();
            // stop the threads the failed start left running, and tell the launcher
            LifeCycle.stop(jettyServer);
            throw new IllegalStateException("The server failed", e);
        } finally {
            // Runs after join returns or after a failed start, releasing the server's resources in
            // both cases.
            jettyServer.destroy();
        }
    }

    public static void main(String[] args) {
        ZSHttpServer server = new ZSHttpServer();
        server.init();
    }
}
