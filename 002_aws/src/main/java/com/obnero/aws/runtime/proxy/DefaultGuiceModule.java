/*
 * Supplies the Guice bindings. An optional application module named by
 * guiceModuleClassCanonicalName is created by reflection and installed, then the ping resolver and
 * data source provider are bound. Any failure, including a class that is not an AbstractModule, is
 * logged and rethrown as a RuntimeException, which stops injector creation.
 */
package com.obnero.aws.runtime.proxy;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.obnero.aws.configuration.ConfigurationManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.util.StringUtils;

public class DefaultGuiceModule extends AbstractModule {
  static final Logger logger = LogManager.getLogger(DefaultGuiceModule.class);

  protected void configure() {
    String moduleClassName = EnvironmentVariables.MODULE_CLASS_NAME();
    try {
      if (!StringUtils.isEmpty(moduleClassName)) {
        Class<?> applicationGuiceModuleClass = Class.forName(moduleClassName);

        AbstractModule applicationGuiceModule = (AbstractModule) applicationGuiceModuleClass.newInstance();
        install(applicationGuiceModule);
      }

      bind(InfraResourcePingerResolver.class).to(DefaultInfraResourcePingerResolver.class);

      // Local development binds the provider without a scope, so each injection asks it again;
      // otherwise the provided data source is created once and shared.
      if (ConfigurationManager.isLocalDev()) {
        bind(AbstractDataSource.class).toProvider(LocalDevPgDataSourceProvider.class);
      } else {
        bind(AbstractDataSource.class).toProvider(PgDataSourceProvider.class).in(Scopes.SINGLETON);
      }

    } catch (Exception e) {
      logger.error(e);
      throw new RuntimeException(e);

    }
  }
}
