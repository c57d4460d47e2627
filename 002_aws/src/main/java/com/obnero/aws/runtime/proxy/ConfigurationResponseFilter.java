/*
 * Clears per-request state once a response is built: in local development it destroys the current
 * data source, then it always removes the configuration context. Its priority is 100, below
 * END_TRANSACTION (150), and JAX-RS runs response filters highest first.
 */
package com.obnero.aws.runtime.proxy;

import com.obnero.aws.configuration.ConfigurationManager;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

@Priority(EnvironmentVariables.FilterPriorities.REMOVE_REQUEST_CONTEXT)
public class ConfigurationResponseFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) {
		if (ConfigurationManager.isLocalDev()) {
			LocalDevPgDataSourceProvider.destroyCurrentDataSource();	
		}
		ConfigurationManager.removeConfigurationContext();
	}
}
