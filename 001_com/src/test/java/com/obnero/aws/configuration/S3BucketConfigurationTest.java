package com.obnero.aws.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.typesafe.config.ConfigFactory;
import com.obnero.stubs.AwsStandIn;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configuration jobs on buckets that S3 serves (here S3Proxy, started by the AWS stand-in)
 */
class S3BucketConfigurationTest {

  private static AwsStandIn standIn;
  private static AmazonS3 s3;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = AwsStandIn.start();
    s3 = AmazonS3ClientBuilder.defaultClient();
    s3.createBucket("config-bucket");
    s3.createBucket("artifact-bucket");
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    ConfigurationManager.removeConfigurationContext();
    standIn.stop();
  }

  @Test
  void readsAndWritesLayeredConfigurationOnS3Buckets() throws Exception {
    s3.putObject("config-bucket", "config/environments/e1/env.conf", "{ level = env, envOnly = yes\n  //``PLACEHOLDER``\n}");
    s3.putObject("artifact-bucket", "config/app-builds/app1/appBuild.conf", "{ build = 3 }");
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "t1", "e1", "config-bucket", "artifact-bucket"));
    assertEquals("env", ConfigurationManager.getAppConfig().getString("level"));
    assertEquals(3, ConfigurationManager.getAppBuildConfig().getInt("build"));

    ConfigurationManager.setTenantAppConfig(ConfigFactory.parseMap(Collections.singletonMap("level", "tenantApp")));
    ConfigurationManager.setEnvironmentConfig("added", Collections.singletonMap("k", "v"));
    ConfigurationManager.reload();
    assertEquals("tenantApp", ConfigurationManager.getAppConfig().getString("level"));
    assertEquals("v", ConfigurationManager.getAppConfig().getString("added.k"));
    assertEquals("yes", ConfigurationManager.getAppConfig().getString("envOnly"), "the collapsed env.conf kept the old keys");
    assertTrue(s3.listObjects("config-bucket", "config/environments/e1/env.conf.bk.").getObjectSummaries().size() == 1);
    assertEquals("OK", ConfigurationManager.ping().getString("tenant_app_config-status"));

    assertEquals("{ build = 3 }", new String(new URL("s3://artifact-bucket/config/app-builds/app1/appBuild.conf").openStream().readAllBytes()));
    assertThrows(FileNotFoundException.class, () -> new URL("s3config://${configBucket}/absent.conf").openStream());
    assertFalse(ConfigurationManager.getAppConfig().hasPath("absent"));
  }
}
