package com.obnero.aws.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.obnero.aws.s3.S3FileHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * ConfigurationContext represents the various selection variables for the different layers of configuration
 * Some convenience methods are provided to resolve the various configuration sources from the provided
 * context
 */
public class ConfigurationContext {

  public static final String LOCAL_DEV_PREFIX = "localdev-";

  /**
   * If local dev is detected and no tenant is specified, this value will be used
   */
  public static final String LOCAL_TENANT = "localtenant";

  /**
   * If local dev is detected and no local env is specified, this value will be used
   */
  public static final String LOCAL_ENV = "localenv";

  public static final String CONFIG_BUCKET_TEMPLATE = "${configBucket}";
  public static final String ARTIFACT_BUCKET_TEMPLATE = "${artifactBucket}";
  public static final String ENV_CONFIG_FILE_NAME = "env.conf";
  public static final String TENANT_CONFIG_FILE_NAME = "tenant.conf";
  public static final String TENANT_APP_CONFIG_FILE_NAME = "tenantApp.conf";
  public static final String APP_CONFIG_FILE_NAME = "appBuild.conf";

  public static final String ENV_CONFIG_FILE_ROOT_TEMPLATE = "config/environments/${environmentCode}";
  public static final String TENANT_CONFIG_FILE_ROOT_TEMPLATE = "config/tenants/${environmentCode}/${tenantCode}";
  public static final String TENANT_APP_CONFIG_FILE_ROOT_TEMPLATE = "config/apps/${environmentCode}/${tenantCode}/${appCode}";
  public static final String APP_CONFIG_FILE_ROOT_TEMPLATE = "config/app-builds/${appCode}";
  static final String PLACE_HOLDER_TO_REPLACE = "//``PLACEHOLDER``";
  /**
   * The placeholder starts with "//", which HOCON treats as a comment, so the unreplaced content
   * parses as an empty object.
   */
  static final String DEFAULT_ROOT_FILE_CONTENT = String.format("{\n  %s\n}",PLACE_HOLDER_TO_REPLACE);
  static final String ENVIRONMENT_CONFIG_ROOT_KEY = "environmentConfigRoot";
  static final String TENANT_CONFIG_ROOT_KEY = "tenantConfigRoot";
  static final String TENANT_APP_CONFIG_ROOT_KEY = "tenantAppConfigRoot";
  static final String APP_CONFIG_ROOT_KEY = "appConfigRoot";
  private final String appCode;
  private final String tenantCode;
  private final String releaseNumber;
  private final String environmentCode;
  private final String configBucket;
  private final String artifactBucket;

  private final Config initConfig;


  /**
   * releaseNumber defaults to an empty string rather than null.
   */
  public ConfigurationContext(String appCode, String tenantCode, String environmentCode, String configBucket, String artifactBucket) {
    this(appCode, tenantCode, environmentCode, configBucket, artifactBucket, "");
  }

  /**
   * Creates a ConfigurationContext from all configuration coordinates
   * @param appCode The application Code (e.g. my-app)
   * @param tenantCode The tenantCode (e.g. my-company)
   * @param environmentCode The environment code (e.g. dev)
   * @param configBucket The configBucket (e.g. s3Config://configBucket)
   */
  public ConfigurationContext(String appCode, String tenantCode, String environmentCode, String configBucket) {
    // the config bucket also serves as the artifact bucket
    this(appCode, tenantCode, environmentCode, configBucket, configBucket,"");
  }


  public ConfigurationContext(String appCode, String tenantCode, String environmentCode, String configBucket, String artifactBucket, String releaseNumber) {
    this.appCode = appCode;
    // configBucket must be assigned before the checks below, because isLocalDev() reads it; moving
    // this line after them would test a null bucket.
    this.configBucket = configBucket;
    this.artifactBucket = artifactBucket;
    // Only a local-dev bucket gets a default tenant; otherwise an empty or null tenantCode is kept
    // as given.
    if (isLocalDev() && StringUtils.isEmpty(tenantCode)) {
      this.tenantCode = LOCAL_TENANT;
    } else {
      this.tenantCode = tenantCode;
    }
    if (isLocalDev() && StringUtils.isEmpty(environmentCode)) {
      this.environmentCode = LOCAL_ENV;
    } else {
      this.environmentCode = environmentCode;
    }
    this.releaseNumber = releaseNumber;

    // The resolved root paths are computed once here from the final field values, so getRootPath()
    // reflects any local-dev defaults applied above.
    this.initConfig = ConfigFactory.parseMap(asMap(this.appCode, this.tenantCode, this.environmentCode, this.configBucket, this.artifactBucket, this.releaseNumber));
  }

  private static Map<String, String> asMap(String appCode, String tenantCode, String environmentCode, String configBucket, String artifactBucket, String releaseNumber) {

    // The coordinates must be in the map before the root templates below are resolved, since those
    // templates reference them.
    Map<String, String> valuesMap = coordinatesAsMap(appCode, tenantCode,environmentCode);

    valuesMap.put("releaseNumber", releaseNumber);
    valuesMap.put("configBucket", configBucket);
    valuesMap.put("artifactBucket", artifactBucket);

    // For example, environmentCode dev and tenantCode mytenant give environmentConfigRoot
    // config/environments/dev and tenantConfigRoot config/tenants/dev/mytenant.
    valuesMap.put(ENVIRONMENT_CONFIG_ROOT_KEY, replaceVariablesInStringFromMap(ENV_CONFIG_FILE_ROOT_TEMPLATE, valuesMap));
    valuesMap.put(TENANT_CONFIG_ROOT_KEY, replaceVariablesInStringFromMap(TENANT_CONFIG_FILE_ROOT_TEMPLATE, valuesMap));
    valuesMap.put(TENANT_APP_CONFIG_ROOT_KEY, replaceVariablesInStringFromMap(TENANT_APP_CONFIG_FILE_ROOT_TEMPLATE, valuesMap));
    valuesMap.put(APP_CONFIG_ROOT_KEY, replaceVariablesInStringFromMap(APP_CONFIG_FILE_ROOT_TEMPLATE, valuesMap));
    return valuesMap;
  }

  private static Map<String, String> coordinatesAsMap(String appCode, String tenantCode, String environmentCode) {
    Map<String, String> valuesMap = new HashMap<>();
    valuesMap.put("appCode", appCode);
    valuesMap.put("tenantCode",tenantCode);
    valuesMap.put("environmentCode", environmentCode);
    return valuesMap;
  }


  /**
   * Resolves the hierarchical configuration elements with the values from the provide Map
   * @param inStringWithVariables The string with variables to be replaced
   * @param fromMap The map to serve as the source for the replacements, variables should match the keys
   * @return A string with all the containing keys with values in the map substituted accordingly
   */
  public static String replaceVariablesInStringFromMap(String inStringWithVariables, Map<String, String> fromMap) {
    // A variable with no matching key in the map is left in the result as written, e.g.
    // "${unknown}" stays unchanged.
    StrSubstitutor strSubstitutor = new StrSubstitutor(fromMap);
    return strSubstitutor.replace(inStringWithVariables);
  }

  public static String getRootPathDefaultFileName(RootConfType rootConfType) {
    switch (rootConfType) {
      case APP_CONFIG: return APP_CONFIG_FILE_NAME;
      case TENANT_APP_CONFIG: return TENANT_APP_CONFIG_FILE_NAME;
      case ENV_CONFIG: return ENV_CONFIG_FILE_NAME;
      case TENANT_CONFIG: return TENANT_CONFIG_FILE_NAME;
      // Reached only if a RootConfType constant has no case here; a null rootConfType throws
      // NullPointerException at the switch instead.
      default: throw new RuntimeException(String.format("The root conf type %s is not supported", rootConfType));
    }
  }

  public static String getRootPathTemplate(RootConfType rootConfType) {
    switch (rootConfType) {
      case APP_CONFIG: return APP_CONFIG_FILE_ROOT_TEMPLATE;
      case TENANT_APP_CONFIG: return TENANT_APP_CONFIG_FILE_ROOT_TEMPLATE;
      case ENV_CONFIG: return ENV_CONFIG_FILE_ROOT_TEMPLATE;
      case TENANT_CONFIG: return TENANT_CONFIG_FILE_ROOT_TEMPLATE;
      default: throw new RuntimeException(String.format("The root conf type %s is not supported", rootConfType));
    }
  }

  public String getRootPath(RootConfType rootConfType) {
    switch (rootConfType) {
      // The root comes from initConfig, so it always matches the coordinates fixed at
      // construction.
      case APP_CONFIG: return getInitConfig().getString(APP_CONFIG_ROOT_KEY) + "/" + APP_CONFIG_FILE_NAME;
      case TENANT_APP_CONFIG: return getInitConfig().getString(TENANT_APP_CONFIG_ROOT_KEY) + "/" + TENANT_APP_CONFIG_FILE_NAME;
      case ENV_CONFIG: return getInitConfig().getString(ENVIRONMENT_CONFIG_ROOT_KEY) + "/" + ENV_CONFIG_FILE_NAME;
      case TENANT_CONFIG: return getInitConfig().getString(TENANT_CONFIG_ROOT_KEY) + "/" + TENANT_CONFIG_FILE_NAME;
      default: throw new RuntimeException(String.format("The root conf type %s is not supported", rootConfType));
    }
  }

  public String getRootUrl(RootConfType rootConfType) {
    String configBucketurl = "s3config://" + getConfigBucket() + "/";
    String artifactBucketUrl = "s3config://" + getArtifactBucket() + "/";
    switch (rootConfType) {
      case APP_CONFIG: return artifactBucketUrl + getRootPath(rootConfType);
      case TENANT_APP_CONFIG: return configBucketurl + getRootPath(rootConfType);
      case ENV_CONFIG: return configBucketurl + getRootPath(rootConfType);
      case TENANT_CONFIG: return configBucketurl + getRootPath(rootConfType);
      default: throw new RuntimeException(String.format("The root conf type %s is not supported", rootConfType));
    }
  }


  /**
   * Local-dev detection depends only on the config bucket, never on the artifact bucket.
   */
  public boolean isLocalDev() {
    return S3FileHelper.isLocalBucket(configBucket);
  }


  public String getAppCode() {
    return appCode;
  }

  public String getTenantCode() {
    return tenantCode;
  }

  public String getEnvironmentCode() {
    return environmentCode;
  }


  public String getReleaseNumber() {
    return releaseNumber;
  }

  Config getInitConfig() {
    return initConfig;
  }

  /**
   * Returns the context as a map for the replacement values
   * @return The contexts values and it's resolved configuration paths in a Map
   */
  public Map<String, String> asMap() {
    return asMap(getAppCode(), getTenantCode(), getEnvironmentCode(), getConfigBucket(), getArtifactBucket(), getReleaseNumber());
  }

  /**
   *
   * @return The context as it's coordinates
   */
  public Map<String, String> coordinatesAsMap() {
    return coordinatesAsMap(getAppCode(), getTenantCode(), getEnvironmentCode());
  }

  /**
   *
   * @return The context as it's coordinates
   */
  public Config coordinatesAsConfig() {
    return ConfigFactory.parseMap(coordinatesAsMap());
  }


  /**
   *  Provide interpolation of the variables for this context.
   *  e.g. given the following context
   *  appCode: myapp
   *  tenantCode: mytenant
   *  environmentCode: dev-local
   *  takes a string with variables and interpolates them as follows.
   *
   *  "${appCode}-${tenantCode}-${environmentCode}
   *  becomes
   *  myapp-mytenant-dev-local
   *
   * @param stringWithVariables The string with variables to be replaced
   * @return The string with variables replaced
   */
  public String replaceContextVariables(String stringWithVariables) {
    return replaceVariablesInStringFromMap(stringWithVariables, asMap());
  }

  public String getConfigBucket() {
    return configBucket;
  }

  public String getArtifactBucket() {
    return artifactBucket;
  }

  @Override
  public boolean equals(Object object) {

    // A null argument fails this instanceof test and returns false.
    if (! (object instanceof ConfigurationContext)) {
      return false;
    }
    if (this == object) {
      return true;
    }

    ConfigurationContext rhs = ((ConfigurationContext) object);
    // initConfig is left out because it is derived entirely from these fields.
    return new EqualsBuilder()
      .append(this.appCode, rhs.appCode)
      .append(this.tenantCode, rhs.tenantCode)
      .append(this.environmentCode, rhs.environmentCode)
      .append(this.configBucket, rhs.configBucket)
      .append(this.artifactBucket, rhs.artifactBucket)
      .append(this.releaseNumber, rhs.releaseNumber)
      .isEquals();

  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals() so that equal contexts hash alike; HashCodeBuilder
    // requires both seeds to be odd.
    return new HashCodeBuilder(7,9)
      .append(appCode)
      .append(tenantCode)
      .append(environmentCode)
      .append(configBucket)
      .append(artifactBucket)
      .append(releaseNumber)
      .toHashCode();
  }

  /**
   * @return The context coordinates rendered in concise form
   */
  @Override
  public String toString() {
    // Renders only appCode, tenantCode and environmentCode, so contexts differing in buckets or
    // release print the same.
    return coordinatesAsConfig().root().render(ConfigRenderOptions.concise());
  }


  /**
   *
   * @return The context elements used to uniquely identify itself (e.g. appCode_tenantCode_environmentCode) e.g myapp_mytenant_dev
   */
  public String toCoordinateKey() {
    // For example, myapp, mytenant and dev give myapp_mytenant_dev; buckets and release number are
    // not part of the key.
    return replaceContextVariables("${appCode}_${tenantCode}_${environmentCode}");
  }


  /**
   * A new constant needs a case in getRootPathDefaultFileName, getRootPathTemplate, getRootPath
   * and getRootUrl, or those methods throw RuntimeException.
   */
  public enum RootConfType {
    APP_CONFIG,
    ENV_CONFIG,
    TENANT_CONFIG,
    TENANT_APP_CONFIG
  }
}
