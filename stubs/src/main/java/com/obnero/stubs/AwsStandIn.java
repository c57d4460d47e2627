package com.obnero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * STAND-IN for AWS, for running and testing the project on a machine that reaches no AWS endpoint.
 * Serves over TLS on 127.0.0.1, with a key that keytool makes at start (never committed):
 * S3 through S3Proxy (in memory), and, on one more port, plain in-memory stand-ins of the control planes
 * the tools call (STS, IAM, EMR, API Gateway v1 and v2, Service Catalog) and of the OptiCloud status service.
 * It writes the SDK's legacy region file pointing each service at itself; the SDK reaches it by settings only.
 */
public class AwsStandIn {

  static final String PASSWORD = "stand-in";
  static final String REGION = "us-east-1";
  private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/");

  private final File keyStore;
  private final File regionFile;
  private final S3Proxy s3Proxy;
  private final HttpsServer controlPlane;
  /** the access key id of the last signed request the control planes served */
  private volatile String lastAccessKeyId;
  final Map<String, String> roleByAccessKeyId = new ConcurrentHashMap<>();
  final ControlPlanes controlPlanes = new ControlPlanes(this);

  /**
   * @param bucketFolder where the S3 buckets are kept, each a folder; null keeps them in memory
   */
  private AwsStandIn(File folder, File bucketFolder) throws Exception {
    this.keyStore = new File(folder, "stand-in.jks");
    this.regionFile = new File(folder, "regions.xml");
    makeKey();

    Properties blobStoreProperties = new Properties();
    if (bucketFolder != null) {
      blobStoreProperties.setProperty("jclouds.filesystem.basedir", bucketFolder.getAbsolutePath());
    }
    BlobStoreContext blobStoreContext = ContextBuilder.newBuilder(bucketFolder == null ? "transient" : "filesystem")
        .credentials("identity", "credential").overrides(blobStoreProperties).build(BlobStoreContext.class);
    s3Proxy = S3Proxy.builder()
        .blobStore(blobStoreContext.getBlobStore())
        .secureEndpoint(URI.create("https://127.0.0.1:0"))
        .keyStore(keyStore.getAbsolutePath(), PASSWORD)
        .awsAuthentication(AuthenticationType.NONE, "", "")
        .build();
    s3Proxy.start();
    while (!s3Proxy.getState().equals("STARTED")) {
      Thread.sleep(20);
    }

    controlPlane = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    controlPlane.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    controlPlane.createContext("/", this::handle);
    controlPlane.start();
    writeRegionFile();
  }

  /**
   * Starts the stand-in in this JVM and points the SDK of this JVM at it
   */
  public static AwsStandIn start() throws Exception {
    AwsStandIn standIn = new AwsStandIn(Files.createTempDirectory("aws-stand-in").toFile(), null);
    System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", standIn.regionFile.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStore", standIn.keyStore.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    System.setProperty("aws.region", REGION);
    System.setProperty("aws.accessKeyId", "AKIDSTANDIN");
    System.setProperty("aws.secretKey", "stand-in-secret");
    return standIn;
  }

  /**
   * Starts the stand-in on its own: {@code AwsStandIn [folder [bucket ...]]}. The S3 buckets are the folders of
   * folder/buckets, the named ones made at start; the JVM settings are also written to folder/jvm.config.
   */
  public static void main(String[] args) throws Exception {
    File folder = new File(args.length > 0 ? args[0] : "target/aws-stand-in");
    File bucketFolder = new File(folder, "buckets");
    for (int i = 1; i < args.length; i++) {
      new File(bucketFolder, args[i]).mkdirs();
    }
    bucketFolder.mkdirs();
    AwsStandIn standIn = new AwsStandIn(folder, bucketFolder);
    Files.write(new File(folder, "jvm.config").toPath(), standIn.jvmSettings().getBytes(StandardCharsets.UTF_8));
    System.out.println("AWS stand-in started. Point a JVM at it with:");
    System.out.println(standIn.jvmSettings());
    System.out.println("OptiCloud status base url: " + standIn.getBaseUrl());
    Thread.currentThread().join();
  }

  public String jvmSettings() {
    return String.format("-Dcom.amazonaws.regions.RegionUtils.fileOverride=%s -Djavax.net.ssl.trustStore=%s "
            + "-Djavax.net.ssl.trustStorePassword=%s -Daws.region=%s -Daws.accessKeyId=AKIDSTANDIN -Daws.secretKey=stand-in-secret",
        regionFile.getAbsolutePath(), keyStore.getAbsolutePath(), PASSWORD, REGION);
  }

  /** The https base url of the control planes, which also serves the OptiCloud status service */
  public String getBaseUrl() {
    return "https://127.0.0.1:" + controlPlane.getAddress().getPort();
  }

  public String getLastAccessKeyId() {
    return lastAccessKeyId;
  }

  /** The role a temporary access key id was issued for by AssumeRole, or null */
  public String getRoleOfAccessKeyId(String accessKeyId) {
    return roleByAccessKeyId.get(accessKeyId);
  }

  public ControlPlanes getControlPlanes() {
    return controlPlanes;
  }

  public void stop() throws Exception {
    controlPlane.stop(0);
    s3Proxy.stop();
  }

  private void makeKey() throws Exception {
    keyStore.delete();
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
        "-keystore", keyStore.getAbsolutePath(), "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD)
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + output);
    }
  }

  private SSLContext sslContext() throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keyStore)) {
      store.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(store, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagerFactory.getKeyManagers(), null, null);
    return context;
  }

  private void writeRegionFile() throws IOException {
    String controlPlaneHost = "127.0.0.1:" + controlPlane.getAddress().getPort();
    StringBuilder endpoints = new StringBuilder(endpoint("s3", "127.0.0.1:" + s3Proxy.getSecurePort()));
    for (String service : new String[]{"sts", "iam", "elasticmapreduce", "apigateway", "servicecatalog", "rds", "cloudformation"}) {
      endpoints.append(endpoint(service, controlPlaneHost));
    }
    // the SDK reaches the global STS and IAM endpoints through the aws-global region
    String xml = "<XML>\n<Regions>\n<Region>\n<Name>" + REGION + "</Name>\n" + endpoints + "</Region>\n"
        + "<Region>\n<Name>aws-global</Name>\n" + endpoints + "</Region>\n</Regions>\n</XML>\n";
    Files.write(regionFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
  }

  private static String endpoint(String service, String host) {
    return String.format("<Endpoint>\n<ServiceName>%s</ServiceName>\n<Http>false</Http>\n<Https>true</Https>\n"
        + "<Hostname>%s</Hostname>\n</Endpoint>\n", service, host);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization != null) {
        Matcher matcher = ACCESS_KEY.matcher(authorization);
        if (matcher.find()) {
          lastAccessKeyId = matcher.group(1);
        }
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      ControlPlanes.Answer answer = controlPlanes.answer(exchange.getRequestMethod(), exchange.getRequestURI(),
          exchange.getRequestHeaders(), body);
      byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", answer.contentType);
      if (answer.errorType != null) {
        exchange.getResponseHeaders().set("x-amzn-ErrorType", answer.errorType);
      }
      exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    }
  }
}
