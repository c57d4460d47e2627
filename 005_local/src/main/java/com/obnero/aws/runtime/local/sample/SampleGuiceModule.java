/*
 * Guice module that binds the sample service interface to TestService, so SampleResource gets that
 * implementation injected.
 */
package com.obnero.aws.runtime.local.sample;

import com.google.inject.AbstractModule;

public class SampleGuiceModule  extends AbstractModule {

    @Override
    protected void configure() {

        bind(SampleResource.BaseTestService.class).to(SampleResource.TestService.class);

    }
}
