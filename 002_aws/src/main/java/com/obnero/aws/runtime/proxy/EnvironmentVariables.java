/*
 * Gives central access to named settings. Each accessor passes a fixed name to getVariable, which
 * delegates to a replaceable provider. The default provider reads the process environment and
 * falls back to a system property of the same name, and configureProvider swaps in another
 * provider.
 */
package com.obnero.aws.runtime.proxy;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariables {
  public static final String PACKAGE_NAME() {
    return getVariable("packageName");
  }

  public static final String ALLOWED_ORIGIN() {
    return getVariable("allowedOrigin");
  }

  public static final String APP_CODE() {
    return getVariable("appCode");
  }

  public static final String ENVIRONMENT_CODE() {
    return getVariable("environmentCode");
  }

  public static final String TENANT_CODE() {
    return getVariable("tenantCode");
  }

  public static final String CONFIG_BUCKET() {
    return getVariable("configBucket");
  }

  public static final String MODULE_CLASS_NAME() {
    return getVariable("guiceModuleClassCanonicalName");
  }

  public static final String ADDITIONAL_APPLICATION_COMPONENTS() {
    return getVariable("additionalApplicationComponents");
  }

  public static final String RELEASE_NUMBER() {
    return getVariable("releaseNumber");
  }

  /**
   * JAX-RS runs request filters in ascending priority and response filters in descending priority,
   * so requests pass 1, 10, then 1000, and responses pass 150 before 100.
   */
  public static class FilterPriorities {
    public static final int SET_REQUEST_CONTEXT = 1;
    public static final int START_TRANSACTION = 10;
    public static final int AUTHENTICATION = 1000;
    public static final int REMOVE_REQUEST_CONTEXT = 100;
    public static final int END_TRANSACTION = 150;
  }

  public interface EnvironmentVariablesProvider {
    String getVariable(String variableName);
  }

  public static class DefaultEnvironmentVariablesProvider implements EnvironmentVariablesProvider {
    @Override
    public String getVariable(String variableName) {
      String environmentVariable = System.getenv(variableName);
      // A blank value, meaning null, empty or whitespace only, counts as unset. For example, an
      // empty appCode in the environment yields the system property appCode, or null if there is
      // none.
      if (StringUtils.isBlank(environmentVariable))
        return System.getProperty(variableName);
      return environmentVariable;
    }
  }

  private static EnvironmentVariablesProvider environmentVariablesProvider = new DefaultEnvironmentVariablesProvider();

  public synchronized static void configureProvider(EnvironmentVariablesProvider envVariablesProvider) {
    // A null argument is ignored, leaving the current provider in place.
    if (envVariablesProvider != null) EnvironmentVariables.environmentVariablesProvider = envVariablesProvider;
  }

  public static String getVariable(String variableName) {
    return environmentVariablesProvider.getVariable(variableName);
  }

}
