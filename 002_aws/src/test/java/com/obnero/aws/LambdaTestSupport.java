/*
 * Runs the runtime end to end for tests. SETTINGS is registered as the provider of
 * EnvironmentVariables, and useNewLocalBucket fills it and writes one environment's configuration
 * to a fresh bucket. event builds an API Gateway proxy request, and call passes it to
 * StreamLambdaHandlerTestExecutor through temporary files. SETTINGS is static and shared across
 * test classes in the JVM, so keys one test puts stay until another overwrites them.
 */
package com.obnero.aws;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obnero.aws.runtime.proxy.EnvironmentVariables;
import com.obnero.aws.s3.S3FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Runs API Gateway proxy events through StreamLambdaHandlerTestExecutor, as the Lambda host would,
 * with the runtime's settings in a map and a local configuration bucket
 */
public class LambdaTestSupport {

    public static final String SECRET = "test-secret";
    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/zsaws_test";
    public static final Map<String, String> SETTINGS = new HashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // The bound reference calls SETTINGS.get at each lookup, so keys put later, as
        // useNewLocalBucket does, are seen without registering again.
        EnvironmentVariables.configureProvider(SETTINGS::get);
    }

    /**
     * Makes a local bucket whose localenv environment has the test secret and database, and sets the settings to it
     */
    public static String useNewLocalBucket(String appCode) throws SQLException {
        sql("create table if not exists app_user (id bigserial primary key, user_name text unique not null, roles text not null default '');"
                + "create table if not exists note (text text)");
        // A random UUID gives each call its own bucket, so tests never share a configuration file.
        String bucket = "localdev-test-" + UUID.randomUUID();
        S3FileHelper.putContentForPath(bucket, "config/environments/localenv/env.conf", "{\n"
                + " jwt.symmetric-private-key = \"" + SECRET + "\"\n jwt.token-duration-minutes = 5\n"
                + " dbConnections.default { dbType = PG, dbHostName = \"127.0.0.1\", dbPort = \"5432\", dbName = zsaws_test,"
                + " schemaName = public, schemaReadWriteUser = postgres, schemaReadWritePassword = \"\" }\n}");
        // Only these four keys change; environmentCode or tenantCode left by another test stay in
        // the map.
        SETTINGS.put("configBucket", bucket);
        SETTINGS.put("appCode", appCode);
        SETTINGS.put("packageName", "com.obnero.aws.testapp");
        SETTINGS.put("guiceModuleClassCanonicalName", "com.obnero.aws.testapp.TestAppModule");
        return bucket;
    }

    public static Connection db() throws SQLException {
        return DriverManager.getConnection(DB_URL, "postgres", "");
    }

    public static long count(String sql, String parameter) throws SQLException {
        try (Connection connection = db(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, parameter);
            ResultSet resultSet = statement.executeQuery();
            // The query must yield a row, as count(*) does; with none, next() returns false and
            // getLong throws SQLException.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    public static void sql(String statements) throws SQLException {
        try (Connection connection = db()) {
            connection.createStatement().execute(statements);
        }
    }

    /**
     * A secret other than SECRET gives a token whose signature check fails, and a negative
     * validForMillis gives one already expired, e.g. -1000 expires it a second ago.
     */
    public static String token(String userName, String secret, long validForMillis) {
        return JWT.create().withSubject(userName).withExpiresAt(new Date(System.currentTimeMillis() + validForMillis))
                .sign(Algorithm.HMAC256(secret));
    }

    public static ObjectNode event(String method, String path, String... headers) {
        ObjectNode event = MAPPER.createObjectNode();
        event.put("resource", "/{proxy+}").put("path", path).put("httpMethod", method).put("isBase64Encoded", false);
        ObjectNode headerNode = event.putObject("headers");
        ObjectNode multiValueHeaderNode = event.putObject("multiValueHeaders");
        headerNode.put("Host", "localhost");
        multiValueHeaderNode.putArray("Host").add("localhost");
        // headers holds name-value pairs, e.g. "X-A", "1", "X-B", "2" adds two headers to both
        // maps. An odd count throws ArrayIndexOutOfBoundsException, and a repeated name or Host
        // replaces the earlier value.
        for (int i = 0; i < headers.length; i += 2) {
            headerNode.put(headers[i], headers[i + 1]);
            multiValueHeaderNode.putArray(headers[i]).add(headers[i + 1]);
        }
        // The stage prefixes the context path, so /isalive becomes /test/isalive.
        event.putObject("requestContext").put("stage", "test").put("requestId", "request-1")
                .put("path", "/test" + path).put("httpMethod", method).putObject("identity");
        return event;
    }

    /**
     * @return The handler's answer: statusCode, headers, body
     */
    public static JsonNode call(JsonNode event) throws Exception {
        // The executor takes file paths, so the event goes in through one temporary file and the
        // answer comes back through another.
        File request = File.createTempFile("event", ".json");
        File response = File.createTempFile("response", ".json");
        Files.writeString(request.toPath(), event.toString());
        StreamLambdaHandlerTestExecutor.main(new String[]{request.getPath(), response.getPath()});
        return MAPPER.readTree(response);
    }

    public static JsonNode call(String method, String path, String... headers) throws Exception {
        return call(event(method, path, headers));
    }
}
