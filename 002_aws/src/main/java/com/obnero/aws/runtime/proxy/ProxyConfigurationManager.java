/*
 * Reads application settings through ConfigurationManager, with defaults for missing boolean, long
 * and string keys, and installs a configuration context built from environment variables.
 * setConfigurationContext sets that context and then calls reloadIfStale; the getters only read
 * keys.
 */
package com.obnero.aws.runtime.proxy;

import com.obnero.aws.configuration.ConfigurationContext;
import com.obnero.aws.configuration.ConfigurationManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extensions / Overrides of the configuration manager are placed here
 */
public class ProxyConfigurationManager
{
    private static Logger logger = LogManager.getLogger(ProxyConfigurationManager.class);

    public static boolean hasDb()
    {
        // A missing hasDB key counts as true, so a database is assumed unless the setting turns it
        // off.
        return ConfigurationManager.getAppConfigBooleanOrElse("hasDB", true);
    }

    public static String getSharedSecret()
    {
        return ConfigurationManager.getAppConfig().getString("jwt.symmetric-private-key");
    }

    public static boolean isReturnExceptionInHttpResponse()
    {
        return ConfigurationManager.getAppConfigBooleanOrElse("isReturnExceptionInHttpResponse", true);
    }

    public static long getJwtTokenDurationInMillis()
    {
        Long tokenDurationInMinutes = ConfigurationManager
                .getAppConfigLongOrElse("jwt.token-duration-minutes", 60L);
        // Converts minutes to milliseconds in long arithmetic: the default 60 gives 60 * 60 * 1000
        // = 3,600,000.
        return tokenDurationInMinutes * 60L * 1000L;
    }

    public static void setConfigurationContext()
    {

        String appCode = EnvironmentVariables.APP_CODE();
        String environmentCode = EnvironmentVariables.ENVIRONMENT_CODE();
        String tenantCode = EnvironmentVariables.TENANT_CODE();
        String configBucket = EnvironmentVariables.CONFIG_BUCKET();
        // The constructor takes the tenant before the environment, unlike the order in which the
        // codes are read above.
        ConfigurationContext currentConfigurationContext
                = new ConfigurationContext(appCode, tenantCode, environmentCode, configBucket);

        ConfigurationManager.setConfigurationContext(currentConfigurationContext);

        ConfigurationManager.reloadIfStale();
    }

    public static String getReleaseNumber()
    {
        // The configured release number wins; the environment variable is used only when the key
        // is absent.
        return ConfigurationManager.getAppConfigStringOrElse("releaseNumber",
                EnvironmentVariables.RELEASE_NUMBER());
    }
}
