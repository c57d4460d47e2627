/*
 * Adds the header X-Extra-Component: yes to each response it filters, replacing any earlier value,
 * so a test can tell whether this component outside the application package was registered.
 */
package com.obnero.aws.testextra;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * An additional application component, outside the application's package
 */
public class ExtraHeaderFilter implements ContainerResponseFilter {
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        responseContext.getHeaders().putSingle("X-Extra-Component", "yes");
    }
}
