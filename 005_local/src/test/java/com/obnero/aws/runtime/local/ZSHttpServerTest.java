package com.obnero.aws.runtime.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts ZSHttpServer as the README does, in its own process, and uses it as a client would
 */
class ZSHttpServerTest {

    /**
     * The /app1 path matches the appCode handed to the server below.
     */
    private static final String BASE = "http://localhost:9999/app1";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        // Same Java home and class path as this JVM, so the child runs the classes under test.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.protocol.handler.pkgs=sun.net.www.protocol", "-cp", System.getProperty("java.class.path"),
                ZSHttpServer.class.getName());
        Map<String, String> environment = builder.environment();
        environment.put("packageName", "com.obnero.aws.runtime.local.sample");
        environment.put("guiceModuleClassCanonicalName", "com.obnero.aws.runtime.local.sample.SampleGuiceModule");
        environment.put("appCode", "app1");
        environment.put("configBucket", "localdev-config");
        environment.put("additionalApplicationComponents", WsRecorderResource.class.getName());
        // The server's output and errors both go to target/zs-server.log.
        server = builder.redirectErrorStream(true).redirectOutput(new File("target/zs-server.log")).start();
        // Polls up to 120 times, 500 ms apart, for about 60 seconds; a refused connection throws
        // IOException, and a non-200 answer also means wait.
        for (int i = 0; i < 120; i++) {
            try {
                if (get("/isalive").statusCode() == 200) {
                    return;
                }
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("the server did not start");
    }

    @AfterAll
    static void stopServer() {
        // destroy asks the process to end and does not wait for it.
        server.destroy();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesIsAliveAndTheSampleResourceThroughItsGuiceModule() throws Exception {
        assertTrue(get("/isalive").body().contains("\"self\" : \"OK\""));
        HttpResponse<String> sample = get("/guice-inject/test");
        assertEquals(200, sample.statusCode());
        assertEquals("{\"id\":22}", sample.body());
    }

    @Test
    void theWebSocketBridgePostsConnectMessagesAndDisconnect() throws Exception {
        // The recorder lines expect the subject alice as the principal, so the server must accept
        // tokens signed with this HMAC secret.
        String token = JWT.create().withSubject("alice").sign(Algorithm.HMAC256("local-development-only"));
        // The query tells the bridge which recorder paths to post connect, message and disconnect
        // to.
        String query = "?accessToken=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                + "&appConnectResourcePath=/ws-record/connect&appMessageResourcePath=/ws-record/message"
                + "&appDisconnectResourcePath=/ws-record/disconnect";
        WebSocket webSocket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:9999/app1/ws/" + query),
                new WebSocket.Listener() { }).join();
        // The room query parameter r1 and the text hi end up in the recorded message line.
        webSocket.sendText("{\"webSocketMessageHeader\":{\"accessToken\":\"" + token + "\",\"appMessageResourcePath\":\"/ws-record/message\"},"
                + "\"webSocketMessageBody\":{\"queryParams\":{\"room\":\"r1\"},\"text\":\"hi\"}}", true).join();
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();

        String record = "";
        // The bridge posts on its own, so this polls up to 50 times, 200 ms apart, until the
        // disconnect line is there.
        for (int i = 0; i < 50 && !record.contains("disconnect"); i++) {
            Thread.sleep(200);
            record = get("/ws-record").body();
        }
        String[] lines = record.split("\n");
        assertEquals(3, lines.length, record);
        // The connection id is read from the first line; all three lines must carry the same one.
        String connectionId = lines[0].split(" ")[1];
        assertEquals("connect " + connectionId + " alice", lines[0]);
        assertEquals("message " + connectionId + " r1 hi", lines[1]);
        assertEquals("disconnect " + connectionId + " alice", lines[2]);
    }

    @Test
    void eachRequestHasItsOwnConnectionClosedAfterTheResponse() throws Exception {
        String firstPid = get("/ws-record/connection").body();
        // Different backend process ids show that the two requests did not share a connection.
        assertNotEquals(firstPid, get("/ws-record/connection").body());
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/zsaws_test", "postgres", "")) {
            // Starts at 1 to enter the loop, which checks every 100 ms for up to 5 seconds until
            // pg_stat_activity, which covers the whole PostgreSQL server, no longer lists the
            // first request's backend.
            int open = 1;
            for (int i = 0; i < 50 && open > 0; i++) {
                Thread.sleep(100);
                ResultSet resultSet = connection.createStatement().executeQuery("select count(*) from pg_stat_activity where pid = " + Integer.parseInt(firstPid));
                resultSet.next();
                open = resultSet.getInt(1);
            }
            assertEquals(0, open);
        }
    }
}
