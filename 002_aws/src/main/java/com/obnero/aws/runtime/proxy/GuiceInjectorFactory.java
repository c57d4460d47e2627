/*
 * Holds the process-wide Guice injector built from DefaultGuiceModule. createInjector must run
 * exactly once, and getInjector throws until it has.
 */
package com.obnero.aws.runtime.proxy;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GuiceInjectorFactory {
  private static Injector injector = null;
  private static final Logger logger = LogManager.getLogger(GuiceInjectorFactory.class);

  public synchronized static void createInjector() {
      logger.debug("Creating the Guice injector");
      // A second call throws instead of replacing the injector, so every caller keeps seeing the
      // same bindings.
      if (injector != null) 
        throw new RuntimeException("This method can be called only once in the lifetime of a application");
      injector = Guice.createInjector(new DefaultGuiceModule());
  }

  public static Injector getInjector() {
    if (injector == null)
        throw new RuntimeException(
            String.format("This method can be called only after setting up the injector in %s", GuiceInjectorFactory.class.getCanonicalName()));
    return injector;
  }
}
