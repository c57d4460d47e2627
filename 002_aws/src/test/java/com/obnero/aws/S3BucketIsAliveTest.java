package com.obnero.aws;

import static com.obnero.aws.LambdaTestSupport.SETTINGS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnero.stubs.AwsStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runtime on a configuration bucket that S3 serves (here S3Proxy, started by the AWS stand-in)
 */
class S3BucketIsAliveTest {

    private static AwsStandIn standIn;

    @BeforeAll
    static void setUp() throws Exception {
        standIn = AwsStandIn.start();
        AmazonS3 s3 = AmazonS3ClientBuilder.defaultClient();
        s3.createBucket("runtime-config");
        // Only the environment file is written, so the tenant configuration for t1 is absent, and
        // the test expects its not-found status.
        s3.putObject("runtime-config", "config/environments/e1/env.conf", "{ hasDB = false }");
        SETTINGS.put("configBucket", "runtime-config");
        SETTINGS.put("appCode", "app1");
        SETTINGS.put("environmentCode", "e1");
        SETTINGS.put("tenantCode", "t1");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Test
    void isAliveReportsTheConfigurationReadFromTheS3Bucket() throws Exception {
        JsonNode response = LambdaTestSupport.call("GET", "/isalive");
        // The body is itself a JSON string, so it is parsed a second time.
        JsonNode status = new ObjectMapper().readTree(response.get("body").asText());
        assertEquals("OK", status.at("/configuration-manager/env_config-status").asText());
        assertEquals("The path doesn't exist or is not accessible", status.at("/configuration-manager/tenant_config-status").asText());
        assertEquals(0, status.get("default-db-connection").size(), "hasDB = false, read from the bucket");
    }
}
