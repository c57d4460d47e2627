package com.obnero.aws;

import static com.obnero.aws.LambdaTestSupport.SECRET;
import static com.obnero.aws.LambdaTestSupport.call;
import static com.obnero.aws.LambdaTestSupport.count;
import static com.obnero.aws.LambdaTestSupport.event;
import static com.obnero.aws.LambdaTestSupport.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, uploads, authentication and transactions, each on an API Gateway event run through StreamLambdaHandler
 */
class AuthAndTransactionsTest {

    @BeforeAll
    static void setUp() throws Exception {
        LambdaTestSupport.useNewLocalBucket("app1");
    }

    private static String bearer(String user) {
        return "Bearer " + token(user, SECRET, 60_000);
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void loginProvisionsAnUnknownUserOnceAndRefusesBadTokens() throws Exception {
        String user = "user-" + UUID.randomUUID();
        JsonNode first = call("POST", "/user/login", "Authorization", bearer(user));
        assertEquals(200, first.get("statusCode").asInt());
        assertEquals("OK", first.get("body").asText());
        assertEquals(1, count("select count(*) from app_user where user_name = ?", user), "committed, seen from another connection");
        assertEquals(200, call("POST", "/user/login", "Authorization", bearer(user)).get("statusCode").asInt());
        assertEquals(1, count("select count(*) from app_user where user_name = ?", user), "a known user is not provisioned again");

        String other = "user-" + UUID.randomUUID();
        JsonNode noToken = call("POST", "/user/login");
        assertEquals(522, noToken.get("statusCode").asInt(), "no token: the uncaught error on a text/plain resource");
        assertTrue(noToken.get("body").asText().startsWith("{\"apiRequestId\":"), noToken.toString());
        assertEquals(401, call("POST", "/user/login", "Authorization", "Bearer " + token(other, "wrong-secret", 60_000)).get("statusCode").asInt());
        assertEquals(401, call("POST", "/user/login", "Authorization", "Bearer " + token(other, SECRET, -60_000)).get("statusCode").asInt());
        assertEquals(0, count("select count(*) from app_user where user_name = ?", other));
    }

    @Test
    void tokenRefreshIssuesANewTokenForTheSameUser() throws Exception {
        JsonNode response = call("GET", "/user/token/refresh", "Authorization", bearer("refresher"));
        DecodedJWT refreshed = JWT.require(Algorithm.HMAC256(SECRET)).build().verify(response.get("body").asText());
        assertEquals("refresher", refreshed.getSubject());
        long validFor = refreshed.getExpiresAt().getTime() - System.currentTimeMillis();
        assertTrue(validFor > 4 * 60_000 && validFor <= 5 * 60_000, "jwt.token-duration-minutes = 5");
    }

    @Test
    void uploadAnswersForAnAllowedRoleOnly() throws Exception {
        String uploader = "up-" + UUID.randomUUID();
        LambdaTestSupport.sql("insert into app_user (user_name, roles) values ('" + uploader + "', 'reader,uploader')");
        String boundary = "BOUNDARY42";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n";
        ObjectNode upload = event("POST", "/upload/k1", "Authorization", bearer(uploader),
                "Content-Type", "multipart/form-data; boundary=" + boundary);
        upload.put("body", body);
        JsonNode allowed = call(upload);
        assertEquals(200, allowed.get("statusCode").asInt());
        assertEquals("k1:a.txt:hello", allowed.get("body").asText());

        ObjectNode refused = upload.deepCopy();
        ((ObjectNode) refused.get("multiValueHeaders")).putArray("Authorization").add(bearer("no-roles"));
        assertEquals(403, call(refused).get("statusCode").asInt());
    }

    @Test
    void basicAuthenticationByIdmCredentialsOrByAJwtPassword() throws Exception {
        assertEquals("idm", call("GET", "/test/idm", "Authorization", basic("idm", "idm-secret")).get("body").asText());
        assertEquals(401, call("GET", "/test/idm", "Authorization", basic("idm", "wrong")).get("statusCode").asInt());
        assertEquals("carol", call("GET", "/test/jwt-basic", "Authorization", basic("x", token("carol", SECRET, 60_000))).get("body").asText());
        assertEquals(401, call("GET", "/test/jwt-basic", "Authorization", basic("x", "not-a-token")).get("statusCode").asInt());
    }

    @Test
    void aTransactionCommitsOn2xxAndRollsBackOtherwise() throws Exception {
        String committed = "c-" + UUID.randomUUID();
        String refused = "r-" + UUID.randomUUID();
        String thrown = "t-" + UUID.randomUUID();
        assertEquals(200, call(withStatus(committed, "200")).get("statusCode").asInt());
        assertEquals(500, call(withStatus(refused, "500")).get("statusCode").asInt());
        assertEquals(522, call(withStatus(thrown, "-1")).get("statusCode").asInt());
        assertEquals(1, count("select count(*) from note where text = ?", committed));
        assertEquals(0, count("select count(*) from note where text = ?", refused));
        assertEquals(0, count("select count(*) from note where text = ?", thrown));

        String uncommittable = "u-" + UUID.randomUUID();
        LambdaTestSupport.sql("alter table note drop constraint if exists note_text_unique;"
                + "alter table note add constraint note_text_unique unique (text) deferrable initially deferred;"
                + "insert into note (text) values ('" + uncommittable + "')");
        assertEquals(500, call(withStatus(uncommittable, "200")).get("statusCode").asInt(), "the commit failed");
        assertEquals(1, count("select count(*) from note where text = ?", uncommittable));
    }

    private static ObjectNode withStatus(String text, String status) {
        ObjectNode event = event("POST", "/test/note/" + text);
        event.putObject("multiValueQueryStringParameters").putArray("status").add(status);
        return event;
    }

    @Test
    void onALocalBucketEachRequestHasItsOwnConnectionClosedAfterTheResponse() throws Exception {
        String firstPid = call("GET", "/test/connection").get("body").asText();
        String secondPid = call("GET", "/test/connection").get("body").asText();
        assertNotEquals(firstPid, secondPid);
        long open = 1;
        for (int i = 0; i < 50 && open > 0; i++) {
            Thread.sleep(100);
            open = count("select count(*) from pg_stat_activity where pid::text = ?", firstPid);
        }
        assertEquals(0, open);
    }
}
