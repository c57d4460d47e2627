package com.obnero.aws.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.obnero.aws.s3.S3FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationManagerTest {

  private String bucket;

  @BeforeEach
  void setUp() {
    bucket = ConfigurationContext.LOCAL_DEV_PREFIX + "test-" + UUID.randomUUID();
  }

  @AfterEach
  void tearDown() throws IOException {
    ConfigurationManager.removeConfigurationContext();
    System.clearProperty("isOptimizeConfig");
    FileUtils.deleteDirectory(new File(bucket));
  }

  private void put(String path, String content) {
    S3FileHelper.putContentForPath(bucket, path, content);
  }

  private static Map<String, String> map(String... keyValues) {
    Map<String, String> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    return map;
  }

  @Test
  void readsTheLayersTheMoreSpecificWinningAndFallsBackToTheLocalCodes() {
    put("config/environments/localenv/env.conf", "{ a = env, b = env, c = env, n = 5, flag = true }");
    put("config/tenants/localenv/localtenant/tenant.conf", "{ b = tenant, c = tenant }");
    put("config/apps/localenv/localtenant/app1/tenantApp.conf", "{ c = tenantApp }");
    put("config/app-builds/app1/appBuild.conf", "{ build = 42 }");
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "", null, bucket));

    Config appConfig = ConfigurationManager.getAppConfig();
    assertEquals("env", appConfig.getString("a"));
    assertEquals("tenant", appConfig.getString("b"));
    assertEquals("tenantApp", ConfigurationManager.getString("appConfig.c"));
    assertEquals("none", ConfigurationManager.getStringOrElse("appConfig.missing", "none"));
    assertEquals("x", ConfigurationManager.getAppConfigStringOrElse("missing", "x"));
    assertEquals(5, ConfigurationManager.getAppConfigIntOrElse("n", 1));
    assertEquals(7L, ConfigurationManager.getAppConfigLongOrElse("missing", 7L));
    assertTrue(ConfigurationManager.getAppConfigBooleanOrElse("flag", false));
    assertEquals(42, ConfigurationManager.getAppBuildConfig().getInt("build"));
    assertEquals("app1_localtenant_localenv", ConfigurationManager.getCurrentConfigurationContext().toCoordinateKey());
  }

  @Test
  void reloadAndReloadIfStalePickUpAChangedFile() {
    put("config/environments/e1/env.conf", "{ v = 1, configurationCacheDuration = 3600 }");
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "t1", "e1", bucket));
    put("config/environments/e1/env.conf", "{ v = 2, configurationCacheDuration = 0 }");
    ConfigurationManager.reloadIfStale();
    assertEquals(1, ConfigurationManager.getAppConfig().getInt("v"), "not stale yet");

    ConfigurationManager.reload();
    assertEquals(2, ConfigurationManager.getAppConfig().getInt("v"));
    put("config/environments/e1/env.conf", "{ v = 3, configurationCacheDuration = 0 }");
    ConfigurationManager.reloadIfStale();
    assertEquals(3, ConfigurationManager.getAppConfig().getInt("v"));
  }

  @Test
  void writtenConfigurationReadsBackAndASecondWriteCollapsesTheIncludes() {
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "t1", "e1", bucket));
    ConfigurationManager.setEnvironmentConfig(ConfigFactory.parseMap(map("level", "env", "envOnly", "yes")));
    ConfigurationManager.setTenantConfig("tenantPart", map("x", "1"));
    ConfigurationManager.setTenantAppConfig(ConfigFactory.parseMap(map("level", "tenantApp")));
    ConfigurationManager.setAppBuildConfig("build", map("number", "7"));
    ConfigurationManager.setAppBuildConfig(ConfigFactory.parseMap(map("other", "8")));
    ConfigurationManager.reload();

    assertEquals("tenantApp", ConfigurationManager.getAppConfig().getString("level"));
    assertEquals("yes", ConfigurationManager.getAppConfig().getString("envOnly"));
    assertEquals(1, ConfigurationManager.getAppConfig().getInt("tenantPart.x"));
    assertEquals(7, ConfigurationManager.getAppBuildConfig().getInt("build.number"));
    assertEquals(8, ConfigurationManager.getAppBuildConfig().getInt("other"), "the existing appBuild.conf kept both");
    File appBuildFolder = new File(bucket, "config/app-builds/app1");
    assertTrue(backups(appBuildFolder) == 1, "the second write backed up the old root file");

    System.setProperty("isOptimizeConfig", "false");
    ConfigurationManager.setEnvironmentConfig("more", map("k", "v"));
    ConfigurationManager.reload();
    assertEquals("v", ConfigurationManager.getAppConfig().getString("more.k"));
    assertEquals(0, backups(new File(bucket, "config/environments/e1")));
  }

  private static int backups(File folder) {
    String[] names = folder.list((dir, name) -> name.contains(".bk."));
    return names == null ? 0 : names.length;
  }

  @Test
  void dbConnectionAndOpticloudResponseReadBackFromTheirWrites() {
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "t1", "e1", bucket));
    ConfigurationManager.setDbConnectionConfig("default", map("dbType", "pg", "dbHostName", "db.host", "dbReadHostName", "",
        "dbPort", "5432", "dbName", "appdb", "schemaName", "s1", "userName", "master", "password", "mpw",
        "schemaReadUser", "reader", "schemaReadPassword", "rpw", "schemaReadWriteUser", "rw", "schemaReadWritePassword", "rwpw"));
    ConfigurationManager.setOpticloudResponseAsConfig("opticloud.response", map("status", "SUCCEEDED"));
    ConfigurationManager.setOpticloudResponseAsConfig("opticloud.launchRole", map("status", "FAILED"));
    ConfigurationManager.reload();

    DbConnection db = ConfigurationManager.getDbConnection("default");
    assertEquals("jdbc:postgresql://db.host:5432/appdb?currentSchema=s1,public", db.getUrl());
    assertEquals(db.getUrl(), db.getReadUrl(), "no read host falls back to the main host");
    assertEquals("jdbc:postgresql://db.host:5432/postgres", db.getUrl(DbConnection.ConnectionUrlLevel.SERVER));
    assertEquals("jdbc:postgresql://db.host:5432/appdb", db.getUrl(DbConnection.ConnectionUrlLevel.DATABASE));
    assertEquals("reader", db.getDbCredentials(DbConnection.DbUserType.DML_READ).userName);
    assertEquals("rwpw", db.getDbCredentials(DbConnection.DbUserType.DML_READ_WRITE).password);
    assertEquals("master", db.getDbCredentials(DbConnection.DbUserType.MASTER).userName);
    Config schemaConfig = db.toSchemaConfig();
    assertFalse(schemaConfig.hasPath("userName") || schemaConfig.hasPath("password"));
    assertEquals("s1", schemaConfig.getString("schemaName"));
    assertEquals("master", db.toServerConfig().getString("userName"));
    assertEquals("SUCCEEDED", ConfigurationManager.getOpticloudResponseAsConfig("opticloud.response").getString("status"));
    assertTrue(ConfigurationManager.getOpticloudResponse("opticloud.response") != null);
    assertEquals("FAILED", ConfigurationManager.getOpticloudResponseAsConfig("opticloud.launchRole").getString("status"));
  }

  @Test
  void pingTellsTheStatusOfEachRootFile() {
    assertEquals("Configuration context did not get set", ConfigurationManager.ping().getString("configuration-context-status"));
    put("config/environments/e1/env.conf", "{}");
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "t1", "e1", bucket));
    Config status = ConfigurationManager.ping();
    assertEquals("OK", status.getString("env_config-status"));
    assertEquals("The path doesn't exist or is not accessible", status.getString("tenant_config-status"));
  }

  @Test
  void s3configAndS3UrlsReadObjectsAndAMissingObjectIsMissing() throws IOException {
    put("config/environments/e1/env.conf", "{ v = 1\n include url(\"s3config://${configBucket}/config/environments/${environmentCode}/extra.conf\")\n"
        + " include url(\"s3://" + bucket + "/absent.conf\") }");
    put("config/environments/e1/extra.conf", "{ w = 2 }");
    ConfigurationManager.setConfigurationContext(new ConfigurationContext("app1", "t1", "e1", bucket));
    assertEquals(2, ConfigurationManager.getAppConfig().getInt("w"));
    try (InputStream in = new URL("s3://" + bucket + "/config/environments/e1/extra.conf").openStream()) {
      assertEquals("{ w = 2 }", IOUtils.toString(in, StandardCharsets.UTF_8));
    }
    assertThrows(FileNotFoundException.class, () -> new URL("s3config://${configBucket}/nothing.conf").openStream());
  }

  @Test
  void httpconfigUrlsSendTheCredentialsOfTheirFirstSegment() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/conf/app.conf", exchange -> {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      byte[] body = ("{ auth = \"" + authorization + "\" }").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String base = "httpconfig://127.0.0.1:" + server.getAddress().getPort();
      assertEquals("Basic dXNlcjpwYXNz", ConfigFactory.parseURL(new URL(base + "/basic:user:pass/conf/app.conf")).getString("auth"));
      assertEquals("Bearer tok", ConfigFactory.parseURL(new URL(base + "/bearer:tok/conf/app.conf")).getString("auth"));
      assertThrows(IOException.class, () -> new URL(base + "/digest:tok/conf/app.conf").openConnection(), "an unknown auth type");
    } finally {
      server.stop(0);
    }
  }
}
