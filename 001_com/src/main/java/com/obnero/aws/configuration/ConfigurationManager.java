/*
 * Keeps one resolved Typesafe Config per ConfigurationContext in a shared concurrent map and binds
 * a context to the calling thread, so the static getters read the config of whichever context that
 * thread set. setConfigurationContext must run on a thread before any getter; it also copies the
 * context coordinates into the log4j ThreadContext, and removeConfigurationContext undoes both. A
 * config is built from a classpath root.conf with context variables substituted, layered under the
 * context's init config and optional app-provided root and fallback configs, stamped with its
 * creation time, then resolved. The setters render config to files in S3 buckets and register each
 * file as an include line in a default root file, optionally collapsing that file's includes into
 * one new file.
 */
package com.obnero.aws.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;
import com.obnero.aws.s3.S3FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

@SuppressWarnings("WeakerAccess")
public class ConfigurationManager {

  private static final Object lockObject = new Object();
  /**
   * Stamped into every built config; reloadIfStale reads the nano time to judge its age,
   * getCurrentConfigurationCacheTimeStamp returns the readable stamp.
   */
  private static final String INTERNAL_CONFIG_CREATE_NANO_TIME = "__internal__.createdNanoTime";
  private static final String INTERNAL_CONFIG_CREATE_TIME_STAMP = "__internal__.createdTimeStamp";
  /**
   * Shared by all threads; contexts that match as map keys share one built config.
   */
  static Map<ConfigurationContext, Config> uberConfigs = new ConcurrentHashMap<>();
  private static Logger logger = LogManager.getLogger(ConfigurationManager.class);
  /**
   * Each thread sees only the context it set itself, so getters on a thread that never called
   * setConfigurationContext fail.
   */
  private static ThreadLocal<ConfigurationContext> THREAD_LOCAL_CONFIGURATION_CONTEXT = new ThreadLocal<>();
  /**
   * Static and shared by all threads; consulted only while a config is built, so changing a
   * provider affects a cached context only after reload.
   */
  private static ConfigurationManager.RootConfigProvider rootConfProvider;
  private static ConfigurationManager.FallbackConfigProvider fallbackConfProvider;

  public static void setRootConfigProvider(ConfigurationManager.RootConfigProvider rootConfigProvider) {
    rootConfProvider = rootConfigProvider;
  }

  public static void setFallbackConfProvider(ConfigurationManager.FallbackConfigProvider fallbackConfigProvider) {
    fallbackConfProvider = fallbackConfigProvider;
  }

  public static void setConfigurationContext(ConfigurationContext configurationContext) {
    setConfigurationContext(configurationContext, null);
  }

  /**
   * A context left over from earlier use of the thread is logged and cleared first.
   * computeIfAbsent builds the config only the first time a context is seen; later calls reuse the
   * cached one, and the classLoader argument only affects that first build.
   */
  public static void setConfigurationContext(ConfigurationContext configurationContext, ClassLoader classLoader) {
    if (getCurrentConfigurationContext() != null) {
      warnAboutUncleanedThreadContextAndClean();
    }
    // Puts the coordinates into the log4j thread context so log lines from this thread carry them.
    ThreadContext.putAll(configurationContext.coordinatesAsMap());
    THREAD_LOCAL_CONFIGURATION_CONTEXT.set(configurationContext);
    uberConfigs.computeIfAbsent(getCurrentConfigurationContext(), confContext -> getResolvedUberConfig(confContext, classLoader));
  }

  /**
   * Builds the layered config; with withFallback the receiver wins, so precedence runs init
   * config, then app root conf, then root.conf, then app fallback conf, with the two internal
   * stamps set on top.
   */
  private static Config getResolvedUberConfig(ConfigurationContext configurationContext, ClassLoader classLoader) {
    String rootConfigStringWithVariables = "";
    // root.conf is read through the class loader of the context object's class; the classLoader
    // argument goes only into the parse options.
    try (InputStream rootConf = configurationContext.getClass().getClassLoader().getResourceAsStream("root.conf")) {
      rootConfigStringWithVariables = IOUtils.toString(
        rootConf,
        Charset.defaultCharset()
      );
    } catch (IOException e) {
      logger.error("Exception while trying to read the root.conf", e);
      // Wrapped as unchecked, so setConfigurationContext fails and computeIfAbsent stores no entry
      // for this context.
      throw new RuntimeException(e);
    }
    // Variables are replaced in the raw text before parsing, so they may appear anywhere, include
    // lines among them.
    String rootConfigString = configurationContext.replaceContextVariables(rootConfigStringWithVariables);
    ConfigParseOptions options = ConfigParseOptions.defaults();
    if (classLoader != null) options = options.setClassLoader(classLoader);
    Config uberConfig = ConfigFactory.parseString(rootConfigString, options);
    Config rootedUberConfig = configurationContext.getInitConfig();
    //Support for app provided root conf
    rootedUberConfig = applyAppProvidedRootConf(configurationContext, rootedUberConfig);
    // The stamps use withValue, so they overwrite any same-named keys from the layers; the
    // fallback conf added next cannot replace them.
    rootedUberConfig = rootedUberConfig.
                        withFallback(uberConfig).
                          withValue(INTERNAL_CONFIG_CREATE_NANO_TIME, ConfigValueFactory.fromAnyRef(System.nanoTime())).
                            withValue(INTERNAL_CONFIG_CREATE_TIME_STAMP, ConfigValueFactory.fromAnyRef(ZonedDateTime.now().toString()));
    //Support for app provided fallback conf
    rootedUberConfig = applyAppProvidedFallbackConf(configurationContext, rootedUberConfig);
    // Resolving last lets substitutions refer to keys from any layer.
    return rootedUberConfig.resolve();
  }

  private static Config applyAppProvidedFallbackConf(ConfigurationContext configurationContext, Config rootedUberConfig) {
    if(fallbackConfProvider != null) {
      Config appProvidedFallBackConf = fallbackConfProvider.get(configurationContext);
      if(appProvidedFallBackConf!=null) {
        // The fallback config is nested under appConfig and only fills paths no higher layer set:
        // if root.conf sets appConfig.x = 1 and the provider returns x = 2,
        // getAppConfigIntOrElse("x", 0) gives 1.
        rootedUberConfig = rootedUberConfig.withFallback(ConfigFactory.empty().withValue("appConfig", appProvidedFallBackConf.root()));
      }
    }
    return rootedUberConfig;
  }

  private static Config applyAppProvidedRootConf(ConfigurationContext configurationContext, Config rootedUberConfig) {
    if(rootConfProvider != null) {
      Config appProvidedRootConf = rootConfProvider.get(configurationContext);
      if(appProvidedRootConf!=null) {
        // The app root config sits under appConfig, below the context's init config but above
        // root.conf.
        rootedUberConfig = rootedUberConfig.withFallback(ConfigFactory.empty().withValue("appConfig", appProvidedRootConf.root()));
      }
    }
    return rootedUberConfig;
  }

  private static void warnAboutUncleanedThreadContextAndClean() {
    // The guard skips building the messages when warn logging is off; the context is cleared
    // either way.
    if (logger.isWarnEnabled()) {
      ConfigurationContext context = getCurrentConfigurationContext();
      logger.warn(String.format("The thread had a %s from a previous execution", ConfigurationContext.class.getCanonicalName()));
      logger.warn(String.format("appCode: %s environmentCode: %s, tenantCode: %s, configBucket: %s",context.getAppCode(), context.getEnvironmentCode(), context.getTenantCode(), context.getConfigBucket()));
    }
    removeConfigurationContext();
  }

  @SuppressWarnings("WeakerAccess")
  public static void removeConfigurationContext() {
    if (THREAD_LOCAL_CONFIGURATION_CONTEXT.get() != null) {
      // Removes only the keys this context put in, leaving other ThreadContext entries untouched.
      ThreadContext.removeAll(THREAD_LOCAL_CONFIGURATION_CONTEXT.get().coordinatesAsMap().keySet());
      THREAD_LOCAL_CONFIGURATION_CONTEXT.remove();
    }
  }

  private static Config getContextSpecificUberConfig() {
    ConfigurationContext currentConfigurationContext = THREAD_LOCAL_CONFIGURATION_CONTEXT.get();
    // Every getter passes through here, so all of them fail with this message when no context is
    // set on the thread.
    if (currentConfigurationContext == null)
      throw new RuntimeException("Configuration context not set up. Call setConfigurationContext. See documentation of ConfigurationManager");
    Config config = uberConfigs.get(currentConfigurationContext);
    return config;
  }

  public static ConfigurationContext getCurrentConfigurationContext() {
    return THREAD_LOCAL_CONFIGURATION_CONTEXT.get();
  }

  public static void reload() {
    ConfigurationContext currentConfigurationContext = getCurrentConfigurationContext();
    // Rebuilds at once and always replaces the cached entry, giving it a fresh creation stamp. It
    // needs a context on the thread and builds with a null class loader, so a loader given to
    // setConfigurationContext is not reused.
    uberConfigs.merge(currentConfigurationContext, getResolvedUberConfig(currentConfigurationContext, null), (currentUberConfigInMap, newConfigToBePutInMap) -> newConfigToBePutInMap);
  }

  //Cache duration in seconds, overridable through appConfig.configurationCacheDuration
  public static void reloadIfStale() {
    // Default of 900 seconds, i.e. fifteen minutes, used when appConfig has no
    // configurationCacheDuration.
    long defaultConfigurationCacheDuration = 900;
    Long configurationCacheDuration = getAppConfigLongOrElse("configurationCacheDuration", defaultConfigurationCacheDuration);
    if (configurationCacheDuration == null) configurationCacheDuration = defaultConfigurationCacheDuration;
    reloadIfStale(configurationCacheDuration);
  }

  private static void reloadIfStale(long configurationCacheDuration) {
    // Example: 900 seconds become 900,000,000,000 ns; a config built 1000 s ago gives
    // 1,000,000,000,000 ns since caching, which exceeds that, so reload runs.
    long configurationCacheDurationInNano = TimeUnit.SECONDS.toNanos(configurationCacheDuration);
    // Subtracting nanoTime values measures elapsed time within this JVM; the stamp comes from the
    // same clock when the config was built.
    Long nanosSinceCached = System.nanoTime() - getContextSpecificUberConfig().getLong(INTERNAL_CONFIG_CREATE_NANO_TIME);
    if (nanosSinceCached > configurationCacheDurationInNano) reload();
  }

  public static String getCurrentConfigurationCacheTimeStamp() {
    return getContextSpecificUberConfig().getString(INTERNAL_CONFIG_CREATE_TIME_STAMP);
  }

  public static Config getConfig(String path) {
    return getContextSpecificUberConfig().getConfig(path);
  }

  public static String getString(String path) {
    return getContextSpecificUberConfig().getString(path);
  }

  public static String getStringOrElse(String path, String defaultValue) {
    return getStringOrElse(getContextSpecificUberConfig(), path, defaultValue);
  }

  /**
   * hasPath is false both for missing paths and for paths set to null, so either case yields the
   * default.
   */
  public static String getStringOrElse(Config config, String path, String defaultValue) {
    if (config.hasPath(path))
      return config.getString(path);
    else
      return defaultValue;
  }

  public static Config getDbConnectionConfig(String logicalDbName) {
    // The logical name becomes a path segment: "main" reads appConfig.dbConnections.main, and
    // getConfig throws ConfigException.Missing when it is absent.
    return getAppConfig().getConfig("dbConnections." + logicalDbName);
  }

  public static Config getOpticloudResponseAsConfig(String fileName) {
    // The file name is read as a config path, so a dot nests it: "a.json" reads appConfig.a.json.
    return getAppConfig().getConfig(fileName);
  }

  public static DbConnection getDbConnection(String logicalDbName) {
    return DbConnection.fromConfig(getDbConnectionConfig(logicalDbName));
  }

  public static OpticloudResponse getOpticloudResponse(String fileName) {
    return OpticloudResponse.fromConfig(getOpticloudResponseAsConfig(fileName));
  }

  private static void setConfig(String rootPath, String path, Map<String, String> configAsMap) {
    Config config = ConfigFactory.parseMap(configAsMap);
    setConfig(rootPath, path, config);
  }

  /**
   * parseMap reads map keys as paths, so {"a.b": "1"} becomes a { b = "1" } with string values.
   */
  public static void setEnvironmentConfig(String path, Map<String, String> configAsMap) {
    Config config = ConfigFactory.parseMap(configAsMap);
    setEnvironmentConfig(path, config);
  }

  public static void setTenantAppConfig(String path, Map<String, String> configAsMap) {
    Config config = ConfigFactory.parseMap(configAsMap);
    setTenantAppConfig(path, config);
  }

  public static void setAppBuildConfig(String path, Map<String, String> configAsMap) {
    Config config = ConfigFactory.parseMap(configAsMap);
    setAppBuildConfig(path, config);
  }

  public static void setTenantConfig(String path, Map<String, String> configAsMap) {
    Config config = ConfigFactory.parseMap(configAsMap);
    setTenantConfig(path, config);
  }

  public static void setEnvironmentConfig(String path, Config config) {
    // The root type picks the path template, the default file name and the target bucket used
    // further down.
    ConfigurationContext.RootConfType rootConfType = ConfigurationContext.RootConfType.ENV_CONFIG;
    setConfig(path, config, rootConfType);
  }

  public static void setTenantAppConfig(String path, Config config) {
    ConfigurationContext.RootConfType rootConfType = ConfigurationContext.RootConfType.TENANT_APP_CONFIG;
    setConfig(path, config, rootConfType);
  }

  public static void setAppBuildConfig(String path, Config config) {
    ConfigurationContext.RootConfType rootConfType = ConfigurationContext.RootConfType.APP_CONFIG;
    setConfig(path, config, rootConfType);
  }

  public static void setTenantConfig(String path, Config config) {
    ConfigurationContext.RootConfType rootConfType = ConfigurationContext.RootConfType.TENANT_CONFIG;
    setConfig(path, config, rootConfType);
  }

  public static void setEnvironmentConfig(Config config) {
    // A blank path writes the config to a new file named from the current time rather than nesting
    // it under a path.
    setEnvironmentConfig("", config);
  }

  public static void setTenantAppConfig(Config config) {
    setTenantAppConfig("", config);
  }

  public static void setAppBuildConfig(Config config) {
    setAppBuildConfig("", config);
  }

  public static void setTenantConfig(Config config) {
    setTenantConfig("", config);
  }

  /**
   * Needs a context on the thread. A non-blank path serves both as the nesting path and as the
   * file name: setDbConnectionConfig("main", map) writes a file named dbConnections.main under the
   * tenant-app root holding dbConnections { main { ... } }.
   */
  private static void setConfig(String path, Config config, ConfigurationContext.RootConfType rootConfType) {
    ConfigurationContext currentConfContext = getCurrentConfigurationContext();
    if (!StringUtils.isBlank(path)) {
      Config emptyConfig = ConfigFactory.parseString("{}");
      config = emptyConfig.withValue(path, config.root());
    } else {
      // Blank path: file name from the yyyy_MMM_dd_HH_mmss pattern plus .conf.
      path = String.format("%s.conf", getDateSuffixForConfigFileTimeStamp());
    }
    //Rendering the path template
    String rootPathTemplate = ConfigurationContext.getRootPathTemplate(rootConfType);
    // The default root file that collects include lines for this root type, still in template
    // form.
    String includeInTemplate = rootPathTemplate + "/" + ConfigurationContext.getRootPathDefaultFileName(rootConfType);
    // Gets back the unresolved template path, so the include line stays in template form and is
    // resolved when it is read.
    String pathToIncludeTemplate = setConfig(rootPathTemplate, path, config);
    // Only the location of the default file is resolved, since that is the S3 key being edited.
    String includeInResolved = currentConfContext.replaceContextVariables(includeInTemplate);
    addInclude(includeInResolved, pathToIncludeTemplate, rootConfType);
  }

  private static String setConfig(String rootPathTemplate, String path, Config config) {
    String configBucket;
    // The app-config root template writes to the artifact bucket; every other template writes to
    // the config bucket.
    if (rootPathTemplate == ConfigurationContext.APP_CONFIG_FILE_ROOT_TEMPLATE) {
      configBucket = getArtifactBucket();
    } else {
      configBucket = getConfigBucket();
    }
    String strPathTemplate = rootPathTemplate + "/" + path;
    String resolvedPath = getCurrentConfigurationContext().replaceContextVariables(strPathTemplate);
    // Concise formatted rendering drops comments and origin details from the stored file.
    String strContent = config.root().render(ConfigRenderOptions.concise().setFormatted(true));
    S3FileHelper.putContentForPath(configBucket, resolvedPath, strContent);
    return strPathTemplate;
  }

  private static String getDateSuffixForConfigFileTimeStamp() {
    return new SimpleDateFormat("yyyy_MMM_dd_HH_mmss").format(new Date());
  }

  public static void setDbConnectionConfig(String logicalDbName, Map<String, String> configAsMap) {
    setTenantAppConfig("dbConnections." + logicalDbName, configAsMap);
  }

  public static void setOpticloudResponseAsConfig(String fileName, Map<String, String> configAsMap) {
    setTenantConfig(fileName, configAsMap);
  }

  /**
   * Registers a written file in the default root file: creates that file if missing, inserts an
   * include line at the placeholder, then may collapse the file.
   */
  private static void addInclude(String includeIn, String pathToIncludeTemplate, ConfigurationContext.RootConfType rootConfType) {
    String configPublishBucket;
    String configPublishBucketTemplate;
    if (rootConfType == ConfigurationContext.RootConfType.APP_CONFIG) {
      configPublishBucket = getArtifactBucket();
      configPublishBucketTemplate = ConfigurationContext.ARTIFACT_BUCKET_TEMPLATE;
    } else {
      configPublishBucket = getConfigBucket();
      configPublishBucketTemplate = ConfigurationContext.CONFIG_BUCKET_TEMPLATE;
    }
    // Remembered before the file is created, because only a file that already existed gets
    // collapsed below.
    Boolean pathAlreadyExists = S3FileHelper.doesObjectExist(configPublishBucket, includeIn);
    if (!pathAlreadyExists) {
      logger.info(String.format("The default file %s doesn't exist. Creating one.", includeIn));
      S3FileHelper.putContentForPath(configPublishBucket, includeIn, ConfigurationContext.DEFAULT_ROOT_FILE_CONTENT);
    }
    // The include uses the bucket template, not the resolved bucket name, so the line stays valid
    // in template form.
    String includeString = String.format("include url(\"s3config://%s/%s\")\n", configPublishBucketTemplate, pathToIncludeTemplate);
    try (InputStream includeInFileContent = S3FileHelper.getStreamForPath(configPublishBucket, includeIn)) {
      String existingFileContent = IOUtils.toString(includeInFileContent, Charset.defaultCharset());
      // The include goes in just before the placeholder, which stays for the next call, so
      // includes pile up in call order and a later include overrides keys from earlier ones.
      String newFileContent = StringUtils.replace(existingFileContent, ConfigurationContext.PLACE_HOLDER_TO_REPLACE, includeString + ConfigurationContext.PLACE_HOLDER_TO_REPLACE);
      S3FileHelper.putContentForPath(configPublishBucket, includeIn, newFileContent);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    String strOptimizeConfig = System.getProperty("isOptimizeConfig");
    // An unset or blank isOptimizeConfig property means true; any other value counts as true only
    // if parseBoolean accepts it, so "yes" turns collapsing off.
    Boolean isOptimizeConfig = (StringUtils.isBlank(strOptimizeConfig)) ? true : Boolean.parseBoolean(strOptimizeConfig);
    //Collapse the includes of an existing default file into a single new config file, backing up the old default file
    if (pathAlreadyExists && isOptimizeConfig) {
      String strBackUpFilePath = includeIn + ".bk." + getDateSuffixForConfigFileTimeStamp();
      logger.info(String.format("The default file %s exists and is being backed up to %s", includeIn, strBackUpFilePath));
      URL url;
      try {
        // new URL needs a handler registered for the s3config scheme; without one it throws
        // MalformedURLException, rethrown here.
        url = new URL(String.format("s3config://%s/%s", configPublishBucket, includeIn));
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
      Config mergedConfig = ConfigFactory.parseURL(url);
      S3FileHelper.moveFile(configPublishBucket, includeIn, strBackUpFilePath);
      // The following setConfig must find no default file, so it creates a fresh one, sees
      // pathAlreadyExists false and does not collapse again.
      if (S3FileHelper.doesObjectExist(configPublishBucket, includeIn))
        throw new RuntimeException(String.format("The rename of the file %s was not successful.", includeIn));
      setConfig("", mergedConfig, rootConfType);
    }
  }

  public static Config getAppConfig() {
    // Throws ConfigException.Missing when the built config has no appConfig.
    return getContextSpecificUberConfig().getConfig("appConfig");
  }

  /**
   * Each of these helpers looks up the context config and appConfig again per call; a value of the
   * wrong type throws ConfigException.WrongType.
   */
  public static String getAppConfigStringOrElse(String path, String defaultValue) {
    if (getAppConfig().hasPath(path))
      return getAppConfig().getString(path);
    else
      return defaultValue;
  }

  public static boolean getAppConfigBooleanOrElse(String path, boolean defaultValue) {
    if (getAppConfig().hasPath(path))
      return getAppConfig().getBoolean(path);
    else
      return defaultValue;
  }

  /**
   * A null defaultValue is unboxed for a missing path, so that case throws NullPointerException.
   */
  public static long getAppConfigLongOrElse(String path, Long defaultValue) {
    if (getAppConfig().hasPath(path))
      return getAppConfig().getLong(path);
    else
      return defaultValue;
  }

  /**
   * As with the long helper, a null default and a missing path end in NullPointerException on
   * unboxing.
   */
  public static int getAppConfigIntOrElse(String path, Integer defaultValue) {
    if (getAppConfig().hasPath(path))
      return getAppConfig().getInt(path);
    else
      return defaultValue;
  }


  public static Config getAppBuildConfig() {
    return getContextSpecificUberConfig().getConfig("appBuild");
  }

  /**
   * Same appBuild section as a ConfigObject, which also gives a map view of its keys.
   */
  public static ConfigObject getAppBuildConfigObject() {
    return getContextSpecificUberConfig().getObject("appBuild");
  }

  public static Config getConfig() {
    // The whole resolved config, the internal creation stamps included.
    return getContextSpecificUberConfig();
  }

  public static boolean isLocalDev() {
    return getCurrentConfigurationContext().isLocalDev();
  }

  public static String replaceContextVariables(String strWithVariables) {
    return getCurrentConfigurationContext().replaceContextVariables(strWithVariables);
  }

  public static String getConfigBucket() {
    return getCurrentConfigurationContext().getConfigBucket();
  }

  public static String getArtifactBucket() {
    return getCurrentConfigurationContext().getArtifactBucket();
  }

  /**
   * Reports status without needing a cached config: it checks only whether each root type's
   * default path exists in its bucket, and a failing check is logged and recorded under that
   * type's key rather than thrown.
   */
  public static Config ping() {
    ConfigurationContext currentConfigurationContext = THREAD_LOCAL_CONFIGURATION_CONTEXT.get();
    Config statusConfig = ConfigFactory.parseString("{}");
    if (currentConfigurationContext == null) {
      statusConfig = statusConfig.withValue("configuration-context-status", ConfigValueFactory.fromAnyRef("Configuration context did not get set"));
      return statusConfig;
    } else {
      statusConfig = statusConfig.withValue("configuration-context-coordinates", ConfigValueFactory.fromAnyRef(currentConfigurationContext.toString()));

      for (ConfigurationContext.RootConfType rootConfType : ConfigurationContext.RootConfType.values()) {
        // Keys come from the enum name, e.g. APP_CONFIG gives "app_config-status".
        String pingKeyForConfigPath = rootConfType.name().toLowerCase() + "-status";
        String pingStatusForConfigPath;
        try {
          String rootConfPathToVerify = currentConfigurationContext.getRootPath(rootConfType);
          String bucketToVerify = rootConfType == ConfigurationContext.RootConfType.APP_CONFIG
            ? currentConfigurationContext.getArtifactBucket() : currentConfigurationContext.getConfigBucket();
          if (S3FileHelper.doesObjectExist(bucketToVerify, rootConfPathToVerify))
            pingStatusForConfigPath = "OK";
          else
            pingStatusForConfigPath = "The path doesn't exist or is not accessible";
        } catch (Exception e) {
          logger.error("Exception while pinging the configuration system", e);
          pingStatusForConfigPath = "An error while trying to access the path" + e.getMessage();
        }
        statusConfig = statusConfig.withValue(pingKeyForConfigPath, ConfigValueFactory.fromAnyRef(pingStatusForConfigPath));
      }
    }
    return statusConfig;
  }

  /**
   * Called each time a context's config is built; a null result adds nothing, a non-null one is
   * placed under appConfig above root.conf.
   */
  public interface RootConfigProvider {
    public abstract Config get(ConfigurationContext configurationContext);

  }

  /**
   * Called each time a context's config is built; a null result adds nothing, a non-null one fills
   * appConfig paths left unset by every other layer.
   */
  public interface FallbackConfigProvider {
    public abstract Config get(ConfigurationContext configurationContext);
  }

}
