package com.obnero.aws;

import static com.obnero.aws.LambdaTestSupport.SETTINGS;
import static com.obnero.aws.LambdaTestSupport.call;
import static com.obnero.aws.LambdaTestSupport.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obnero.aws.s3.S3FileHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Lambda runtime, each on an API Gateway event run through StreamLambdaHandler
 */
class LambdaRuntimeTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static String bucket;

    @BeforeAll
    static void setUp() throws Exception {
        bucket = LambdaTestSupport.useNewLocalBucket("app1");
        SETTINGS.put("releaseNumber", "9.9.9");
        SETTINGS.put("allowedOrigin", "https://Allowed.example");
        SETTINGS.put("additionalApplicationComponents", "com.obnero.aws.testextra.ExtraHeaderFilter");
        S3FileHelper.putContentForPath(bucket, "config/tenants/localenv/nodb/tenant.conf", "{ hasDB = false }");
        S3FileHelper.putContentForPath(bucket, "config/tenants/localenv/quiet/tenant.conf", "{ isReturnExceptionInHttpResponse = false }");
    }

    @AfterEach
    void defaultTenant() {
        SETTINGS.remove("tenantCode");
        SETTINGS.put("configBucket", bucket);
    }

    static String header(JsonNode response, String name) {
        JsonNode values = response.path("multiValueHeaders").path(name);
        return values.isArray() && values.size() > 0 ? values.get(0).asText() : null;
    }

    static JsonNode body(JsonNode response) throws Exception {
        return MAPPER.readTree(response.get("body").asText());
    }

    @Test
    void isAliveReportsSelfReleaseConfigurationAndDatabase() throws Exception {
        JsonNode response = call("GET", "/isalive");
        assertEquals(200, response.get("statusCode").asInt());
        JsonNode status = body(response);
        assertEquals("OK", status.get("self").asText());
        assertEquals("9.9.9", status.get("appReleaseNumber").asText());
        assertEquals("OK", status.at("/configuration-manager/env_config-status").asText());
        assertEquals("The statement could be executed? true", status.at("/default-db-connection/db-statement-execution-from-proxy").asText());

        SETTINGS.put("tenantCode", "nodb");
        assertEquals(0, body(call("GET", "/isalive")).get("default-db-connection").size(), "hasDB false skips the database");

        SETTINGS.remove("tenantCode");
        long open = openConnections();
        for (int i = 0; i < 3; i++) {
            call("GET", "/isalive");
        }
        for (int i = 0; i < 50 && openConnections() > open; i++) {
            Thread.sleep(100);
        }
        assertEquals(open, openConnections(), "each ping closes the connection it opened");
    }

    private static long openConnections() throws Exception {
        return LambdaTestSupport.count("select count(*) from pg_stat_activity where datname = ?", "zsaws_test");
    }

    @Test
    void theShippedConfigurationBucketServesIsAlive() throws Exception {
        SETTINGS.put("configBucket", "localdev-config");
        JsonNode status = body(call("GET", "/isalive"));
        assertEquals("OK", status.at("/configuration-manager/env_config-status").asText());
        assertEquals("The connection could be opened", status.at("/default-db-connection/db-connection-status-from-proxy").asText());
    }

    @Test
    void keepWarmTakesAtLeastTheGivenTime() throws Exception {
        long start = System.nanoTime();
        JsonNode response = call("GET", "/isalive/keep-warm/400");
        assertTrue(System.nanoTime() - start >= 400_000_000L);
        JsonNode status = body(response);
        assertEquals(7, status.get("container-id").asText().length());
        assertFalse(status.get("container-configuration-cache-timestamp").asText().isEmpty());
        assertEquals("The connection could be opened", status.get("db-connection-status-from-proxy").asText());
    }

    @Test
    void releaseNumberAndCorsForAnAllowedOriginOnly() throws Exception {
        JsonNode allowed = call("GET", "/isalive/release-number", "Origin", "https://allowed.example");
        assertEquals("9.9.9", body(allowed).get("appReleaseNumber").asText());
        assertEquals("https://allowed.example", header(allowed, "Access-Control-Allow-Origin"));
        assertTrue(header(allowed, "Access-Control-Allow-Methods").contains("POST"));
        assertEquals(null, header(call("GET", "/isalive/release-number", "Origin", "https://other.example"), "Access-Control-Allow-Origin"));
    }

    @Test
    void webSocketEventsAreReshapedIntoPostsToTheHeaderPaths() throws Exception {
        String token = LambdaTestSupport.token("alice", LambdaTestSupport.SECRET, 60_000);
        ObjectNode connect = wsEvent("$connect");
        connect.putObject("queryStringParameters").put("accessToken", token)
                .put("appConnectResourcePath", "/test/ws/connect").put("appDisconnectResourcePath", "/test/ws/connect");
        assertEquals("connected c-1 as alice", call(connect).get("body").asText());
        ObjectNode disconnect = connect.deepCopy();
        ((ObjectNode) disconnect.get("requestContext")).put("routeKey", "$disconnect");
        assertEquals("connected c-1 as alice", call(disconnect).get("body").asText());
        assertEquals(404, call(wsEvent("$disconnect")).get("statusCode").asInt(), "no query parameters, no disconnect path");

        ObjectNode message = wsEvent("$default");
        message.put("body", "{\"webSocketMessageHeader\":{\"accessToken\":\"" + token + "\",\"appMessageResourcePath\":\"/test/ws/message\"},"
                + "\"webSocketMessageBody\":{\"queryParams\":{\"room\":\"r1\"},\"text\":\"hi\"}}");
        assertEquals("c-1 r1 hi", call(message).get("body").asText());

        message.put("body", "{\"webSocketMessageHeader\":{\"accessToken\":\"" + token + "\",\"appMessageResourcePath\":\"/isalive/message/any/ws-alive\"}}");
        assertEquals(204, call(message).get("statusCode").asInt());
    }

    private static ObjectNode wsEvent(String routeKey) {
        ObjectNode event = MAPPER.createObjectNode();
        event.putObject("headers").put("Host", "localhost");
        event.putObject("requestContext").put("routeKey", routeKey).put("connectionId", "c-1").put("stage", "test")
                .put("requestId", "ws-1").putObject("identity");
        event.put("isBase64Encoded", false);
        return event;
    }

    @Test
    void applicationResourcesModuleAndAdditionalComponentsAreServed() throws Exception {
        JsonNode response = call("GET", "/test/idm", "Authorization", "Basic aWRtOmlkbS1zZWNyZXQ=");
        assertEquals("idm", response.get("body").asText(), "a resource of packageName, authenticated by the module's provider");
        assertEquals("yes", header(response, "X-Extra-Component"));
    }

    @Test
    void uncaughtExceptionsAnswer522AndValidationErrorsTheirStatus() throws Exception {
        JsonNode failed = call("GET", "/test/fail");
        assertEquals(522, failed.get("statusCode").asInt());
        assertEquals("request-1", body(failed).get("apiRequestId").asText());
        assertTrue(body(failed).get("stackTrace").asText().contains("failing on purpose"));
        SETTINGS.put("tenantCode", "quiet");
        assertEquals("", body(call("GET", "/test/fail")).get("stackTrace").asText());

        JsonNode invalid = call("GET", "/test/invalid");
        assertEquals(422, invalid.get("statusCode").asInt());
        assertEquals("name is missing", body(invalid).get(0).asText());
        ObjectNode conflict = event("GET", "/test/invalid");
        conflict.putObject("multiValueQueryStringParameters").putArray("status").add("409");
        assertEquals(409, call(conflict).get("statusCode").asInt());
    }
}
