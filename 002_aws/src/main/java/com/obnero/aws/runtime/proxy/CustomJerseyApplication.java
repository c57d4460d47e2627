/*
 * Builds the Jersey application at startup. The constructor registers the fixed resources, filters
 * and features, scans the package named by the packageName variable and installs an S3 URL stream
 * handler factory. It then adds CORS and any extra components named in environment variables. The
 * static flag lets other code mark the JVM-wide URL factory as already set, so a failed later
 * attempt stays quiet.
 */
package com.obnero.aws.runtime.proxy;

import com.obnero.aws.resource.PingResource;
import com.obnero.aws.resource.UploadResource;
import com.obnero.aws.resource.UserResource;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;

public class CustomJerseyApplication extends ResourceConfig {
  private static final Logger logger = LogManager.getLogger(CustomJerseyApplication.class);

  /**
   * Read only when setting the URL factory fails; a true value suppresses the warning.
   */
  private static boolean urlStreamHandlerFactoryInitialized = false;

  /**
   * Register JAX-RS application components.
   */
  public CustomJerseyApplication() {


    String packageName = EnvironmentVariables.PACKAGE_NAME();
    // A missing packageName is only logged, and construction goes on with the explicitly
    // registered classes.
    if (packageName == null) {
      logger.warn(String.format("The environment variable %s is null. Likely no resources will be loaded", "packageName"));
    }
    logger.info(String.format("Package being loaded from : %s", packageName));
    register(PingResource.class);
    register(UserResource.class);
    register(MultiPartFeature.class);
    register(UploadResource.class);

    logger.info("Started registering SampleContainerRequestFilter");
    register(SampleContainerRequestFilter.class);
    logger.info("Completed registering SampleContainerRequestFilter");
    packages(packageName);
    register(GuiceFeature.class);
    register(JacksonFeature.class);
    register(RolesAllowedDynamicFeature.class);

    register(JWTRequestFilter.class);

    register(ConfigurationResponseFilter.class);
    register(TransactionFilters.StartTransactionFilter.class);
    register(TransactionFilters.EndTransactionFilter.class);

    register(UncaughtThrowableExceptionMapper.class);
    // The JDK accepts a URL stream handler factory only once per JVM and throws an Error on any
    // later call, so a second application instance in the same JVM lands in this catch.
    try {
      URL.setURLStreamHandlerFactory(new S3URLStreamHandlerFactory());
    } catch (Error e) {
      if (!isUrlStreamHandlerFactoryInitialized()) {
        logger.warn("URL.setURLStreamHandlerFactory failed to set S3URLStreamHandlerFactory");
      }
    }

    setUpCors();

    registerAdditionalApplicationComponents();
  }

  public static boolean isUrlStreamHandlerFactoryInitialized() {
    return urlStreamHandlerFactoryInitialized;
  }

  static void setUrlStreamHandlerFactoryInitialized(boolean urlStreamHandlerFactoryInitialized) {
    CustomJerseyApplication.urlStreamHandlerFactoryInitialized = urlStreamHandlerFactoryInitialized;
  }

  /**
   * Reads a comma-separated list of class names, trims each one and registers it. For example, "
   * a.B, c.D" registers a.B and c.D. A name that cannot be loaded is logged and skipped, and the
   * rest still register.
   */
  private void registerAdditionalApplicationComponents() {
    if (!StringUtils.isBlank(EnvironmentVariables.ADDITIONAL_APPLICATION_COMPONENTS()))
      Arrays.asList(EnvironmentVariables.ADDITIONAL_APPLICATION_COMPONENTS().split(",")).stream()
              .map(s -> s.trim())
              .forEach(applicationClassName -> {
                try {
                  Class applicationClass = Class.forName(applicationClassName);
                  register(applicationClass);
                } catch (ClassNotFoundException e) {
                  logger.error(String.format("Error initializing classes in the list: %s", EnvironmentVariables.ADDITIONAL_APPLICATION_COMPONENTS()), e);
                }
              });
  }

  private void setUpCors() {
    String allowedOrigins = EnvironmentVariables.ALLOWED_ORIGIN();
    if(StringUtils.isEmpty(allowedOrigins)){
      return;
    } else {
      allowedOrigins = allowedOrigins.toLowerCase();
    }

    String[] allowedOriginsArray = StringUtils.split(allowedOrigins, ',');

    Set<String> allowedOriginsSet = new HashSet<>(Arrays.asList(allowedOriginsArray));
    CorsFilter corsFilter = new CorsFilter();
    corsFilter.setAllowedOrigins(allowedOriginsSet);
    corsFilter.setAllowedHeaders("origin, content-type, accept, authorization");
    corsFilter.setAllowedMethods("GET, POST, OPTIONS, HEAD,PUT,DELETE");
    register(corsFilter);
  }

}
