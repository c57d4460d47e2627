/*
 * Combines health checks into one Config. Implementations supply the pingers, and getPingStatus
 * stores each pinger's result under its name.
 */
package com.obnero.aws.runtime.proxy;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.util.List;
import java.util.Random;

public interface InfraResourcePingerResolver {  
  List<InfraResourcePinger> getInfraResourcePingers();

  default Config getPingStatus() {
    // The fixed seed gives the same sequence of error-key suffixes on every call, each from 0 to
    // 9999.
    Random random = new Random(10);
    Config config = ConfigFactory.parseString("{}");
    List<InfraResourcePinger> infraResourcePingers = getInfraResourcePingers();
    if (null == infraResourcePingers) {
      int randomValue = random.nextInt(10000);
      config = config.withValue("is-alive-internal-error-" + randomValue, ConfigValueFactory.fromAnyRef("A null returned by InfraResourcePingerResolver.getInfraResourcePingers"));
      return config;
    }
    for (InfraResourcePinger infraResourcePinger : infraResourcePingers) {
      // A null pinger adds an error entry, and the loop goes on with the remaining pingers.
      if (null == infraResourcePinger) {
        int randomValue = random.nextInt(10000);
        config = config.withValue("is-alive-internal-error-" + randomValue, ConfigValueFactory.fromAnyRef("A null pinger found"));
        continue;
      }

      Config pingStatus = infraResourcePinger.ping();
      // withValue replaces any earlier entry, so two pingers with the same name leave only the
      // later result.
      config = config.withValue(infraResourcePinger.getName(), pingStatus.root());
    }
    return config;
  }
}
