/*
 * Supplies the default health checks behind the ping status: one for the configuration manager,
 * reported under "configuration-manager", and one from the data source provider. The returned list
 * is fixed-size, so callers cannot add pingers to it.
 */
package com.obnero.aws.runtime.proxy;

import com.typesafe.config.Config;
import com.obnero.aws.configuration.ConfigurationManager;

import java.util.Arrays;
import java.util.List;

public class DefaultInfraResourcePingerResolver implements InfraResourcePingerResolver {
  @Override
  public List<InfraResourcePinger> getInfraResourcePingers() {
    InfraResourcePinger[] infraResourcePingersArray = new InfraResourcePinger[] {
        new ConfigurationManagerPinger(),
        new PgDataSourceProvider.DefaultConnectionPinger()
    };
    return Arrays.asList(infraResourcePingersArray);
  }

  public static class ConfigurationManagerPinger implements InfraResourcePinger {
    @Override
    public String getName() {
      return "configuration-manager";
    }

    @Override
    public Config ping() {
      return ConfigurationManager.ping();
    }
  }
}
