/*
 * Connects Guice to Jersey's HK2 injection. It takes the HK2 service locator from the injection
 * manager, initializes the Guice bridge on it, creates the single Guice injector and bridges that
 * injector so HK2 can resolve Guice bindings.
 */
package com.obnero.aws.runtime.proxy;

import com.google.inject.Injector;

import javax.annotation.Priority;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.InjectionManagerProvider;
import org.glassfish.jersey.inject.hk2.DelayedHk2InjectionManager;
import org.glassfish.jersey.inject.hk2.ImmediateHk2InjectionManager;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;

@Priority(1)
public class GuiceFeature implements Feature {

  @Override
  public boolean configure(final FeatureContext context) {

  InjectionManager injectionManager = InjectionManagerProvider.getInjectionManager(context);

    ServiceLocator locator;

    // Only the two HK2 injection manager types expose a service locator; any other manager fails
    // startup.
    if (injectionManager instanceof ImmediateHk2InjectionManager) {

      locator = ((ImmediateHk2InjectionManager)injectionManager).getServiceLocator();
    } else if (injectionManager instanceof DelayedHk2InjectionManager) {
      locator = ((DelayedHk2InjectionManager)injectionManager).getServiceLocator();

    } else {
      throw new IllegalStateException("expected an hk2 injection manager");

    }

    GuiceBridge.getGuiceBridge().initializeGuiceBridge(locator);
    // createInjector throws if it is called twice, so configuring this feature a second time in
    // the same JVM fails here.
    GuiceInjectorFactory.createInjector();
    final Injector injector = GuiceInjectorFactory.getInjector();

    GuiceIntoHK2Bridge guiceBridge = locator.getService(GuiceIntoHK2Bridge.class);
    guiceBridge.bridgeGuiceInjector(injector);
    return true;
  }
}
