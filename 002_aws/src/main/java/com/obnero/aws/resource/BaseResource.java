/*
 * Base for JAX-RS resources that identifies the caller and the request's web base URL. The user
 * name comes from the security context's principal and is mapped to a numeric id by the injected
 * provider. The base URI comes from a request property stored under the filter's key, and falls
 * back to a value the filter computes from the servlet request.
 */
package com.obnero.aws.resource;

import com.obnero.aws.runtime.proxy.ApplicationUserIdProvider;
import com.obnero.aws.runtime.proxy.SampleContainerRequestFilter;
import com.obnero.core.model.WebBaseUrl;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class BaseResource {

    @Inject
    ApplicationUserIdProvider applicationUserIdProvider;

    @Context
    SecurityContext securityContext;

    @Context
    ContainerRequestContext containerRequestContext;

    public String getUserName() {
        return securityContext.getUserPrincipal().getName();
    }

    public long getUserId() {
        String userName = getUserName();
        long userId = applicationUserIdProvider.getUserByName(userName);

        return userId;
    }

    @Deprecated
    public String getBaseUri(HttpServletRequest servletRequest, UriInfo uriInfo) {
        // A non-blank stored base URL wins, while a null or blank one falls through to the
        // filter's own computation.
        String baseUri = getBaseUri();
        if (!StringUtils.isBlank(baseUri))
            return baseUri;

        return SampleContainerRequestFilter.getBaseUri(servletRequest, uriInfo);
    }

    protected String getBaseUri() {
        WebBaseUrl objWebBaseUrl = getWebBaseUrl();
        if (objWebBaseUrl != null)
            return objWebBaseUrl.getBaseUrl();

        return null;
    }

    protected WebBaseUrl getWebBaseUrl() {
        return (WebBaseUrl) containerRequestContext.getProperty(SampleContainerRequestFilter.WEB_BASE_URL_KEY);
    }
}
