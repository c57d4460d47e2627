package com.obnero.aws.runtime.proxy;

import com.amazonaws.serverless.proxy.model.AwsProxyRequestContext;
import com.obnero.aws.configuration.ConfigurationContext;
import com.obnero.aws.resource.PingResource;
import com.obnero.aws.s3.S3FileHelper;
import com.obnero.core.model.WebBaseUrl;
import com.obnero.util.URIUtil;

import java.util.regex.Pattern;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.server.ContainerRequest;

/*
 * This represents the style of filter you will typically use for your implementations.
 * Sets up some logging context and puts the API Gateway request info into the logging thread context.
 * Also sets up a base URL - which will be used later by other utilities
 */
@Priority(EnvironmentVariables.FilterPriorities.SET_REQUEST_CONTEXT)
@PreMatching
public class SampleContainerRequestFilter implements ContainerRequestFilter
{
    private final static org.apache.logging.log4j.Logger log = LogManager
            .getLogger(SampleContainerRequestFilter.class);

    public static final String WEB_BASE_URL_KEY = "zsaws.webBaseUrl";
    private AwsProxyRequestContext apiGatewayRequestContext;

    public SampleContainerRequestFilter()
    {
        log.info("Initialized SampleContainerRequestFilter");
    }

    /*
     * Strips the port from a host name such as app.example:8080
     */
    private static String stripPort(String hostName)
    {
        // Example: "host.example:8080" gives "host.example". A name without a colon is returned as
        // is.
        if (hostName.contains(":"))
        {
            String[] hostNameParts = hostName.split(Pattern.quote(":"));

            if (hostNameParts.length > 1)
            {
                return hostNameParts[0];
            }
        }

        return hostName;
    }

    /**
     * Gets the segment from a host name (e.g: env.tenant.example i.e. split on '.') at the
     * given one-based index. Also strips the port from the host name.
     */
    private String getSegmentFromHostName(String hostname, int segment)
    {
        // hostname must not be null. The segment is one-based. Example: "env1.tenant1.example:443"
        // gives "env1" for 1, "tenant1" for 2 and null for 4.
        hostname = stripPort(hostname);

        String[] hostNameParts = hostname.split(Pattern.quote("."));

        if (hostNameParts.length >= segment)
        {
            return hostNameParts[segment - 1];
        }
        else
        {
            return null;
        }
    }

    /*
     * This is where we do all of our request filtering: logging context, configuration context,
     * connection state and the web base URL.
     */
    public void filter(ContainerRequestContext containerRequestContext)
    {
        // Every log entry of the request carries the container id.
        ThreadContext.put("lmConId", PingResource.CONTAINER_ID);

        Object context = containerRequestContext.
                getProperty("com.amazonaws.apigateway.request.context");

        // Outside API Gateway the property is absent, and this filter sets none of the Api* log
        // keys.
        if (context != null)
        {
            apiGatewayRequestContext = (AwsProxyRequestContext) context;
            putApiGatewayInfoInThreadContext();
        }

        log.debug("Starting to set the context");

        // Configuration and connection state are prepared before the base URL is computed. Any
        // failure there aborts the request.
        setRequestContext(containerRequestContext);

        log.debug("Completed setting the context");

        // Later code reads the base URL from this property key.
        containerRequestContext.setProperty(WEB_BASE_URL_KEY, getWebBaseUrl(containerRequestContext));

        log.debug("Log from within {}. The host name is {}", this.getClass().getName(), containerRequestContext.getHeaderString("host"));
    }

    /**
     * Sets the request context as an application request context
     */
    private void setRequestContext(ContainerRequestContext containerRequestContext)
    {
        try
        {
            setConfigurationContext();

            // Paths starting with "isalive", in any case, skip connection handling. The ping
            // builds its own data source.
            if (ProxyConfigurationManager.hasDb() && !containerRequestContext.getUriInfo().getPath()
                    .toLowerCase().startsWith("isalive".toLowerCase()))
            {
                // A closed connection is replaced first so the rollback runs on a live one. The
                // rollback then discards any transaction this thread left open in an earlier
                // request, and does nothing otherwise.
                PgDataSourceProvider.ConnectionManager.resetConnectionIfClosed();
                PgDataSourceProvider.ConnectionManager.rollBackTransaction();
            }

        }
        catch (Exception ex)
        {
            // Catch the exception and inflate it as an un-checked exception.
            log.error("Aborting request due to an error in setting request context", ex);
            // Checked SQL exceptions and configuration errors alike become unchecked, so the
            // request fails.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Method to be overridden by subclasses for custom configuration context setting.
     */
    protected void setConfigurationContext()
    {
        ProxyConfigurationManager.setConfigurationContext();
    }

    /**
     * Expects a call of the type
     * https://{api-id}.execute-api.{region}.amazonaws.com/qa/<base-path>
     * https://{api-id}.execute-api.{region}.amazonaws.com/qa/<base-path>/
     * https://{api-id}.execute-api.{region}.amazonaws.com/qa/<base-path>?a=b
     * given the base path is the appcode, returns that
     */
    private String getBasePathFromURI(UriInfo uriInfo)
    {
        String requestPath = uriInfo.getAbsolutePath().getPath();

        if (requestPath == null)
        {
            return "";
        }

        String[] uriParts = uriInfo.getAbsolutePath().getPath().split("/");

        if (uriParts.length >= 2)
        {
            return uriInfo.getAbsolutePath().getPath().split("/")[1];
        }
        else
        {
            return "";
        }
    }

    /**
     * Gets the configuration context from the request
     * <p/>
     * For a local bucket, missing environment and tenant codes fall back to
     * localenv / localtenant.
     */
    private ConfigurationContext getConfigurationContextFromRequest(ContainerRequestContext containerRequestContext)
    {
        // check what parts of the configuration context we are missing

        String appCode = EnvironmentVariables.APP_CODE();
        String environmentCode = EnvironmentVariables.ENVIRONMENT_CODE();
        String tenantCode = EnvironmentVariables.TENANT_CODE();
        String configBucket = EnvironmentVariables.CONFIG_BUCKET();

        if (StringUtils.isBlank(configBucket))
        {
            throw new RuntimeException(
                    "configBucket is blank. Set up configBucket environment variable to enable the configuration system.");
        }

        // To get the app code, get it from the URL in UriInfo

        if (StringUtils.isBlank(appCode))
        {
            appCode = getBasePathFromURI(containerRequestContext.getUriInfo());
        }

        if (StringUtils.isBlank(appCode))
        {
            throw new RuntimeException("appCode is blank. Set up appCode environment variable to enable the configuration system.");
        }

        // in the case of a local bucket, fall back to the local codes

        if (S3FileHelper.isLocalBucket(configBucket))
        {
            if (StringUtils.isBlank(environmentCode))
            {
                environmentCode = ConfigurationContext.LOCAL_ENV;
            }

            if (StringUtils.isBlank(tenantCode))
            {
                tenantCode = ConfigurationContext.LOCAL_TENANT;
            }
        }

        String hostName = containerRequestContext.getHeaderString("host");

        if (StringUtils.isBlank(environmentCode))
        {
            environmentCode = getSegmentFromHostName(hostName, 1);
        }

        if (StringUtils.isBlank(tenantCode))
        {
            tenantCode = getSegmentFromHostName(hostName, 2);
        }

        // if any one is still empty, throw an exception

        if (StringUtils.isBlank(environmentCode))
        {
            throw new RuntimeException(
                    "environmentCode is blank. Set up environmentCode environment variable to enable the configuration system");
        }

        if (StringUtils.isBlank(tenantCode))
        {
            throw new RuntimeException("tenantCode is blank. Set up tenantCode environment variable to enable the configuration system");
        }

        return new ConfigurationContext(appCode, tenantCode, environmentCode, configBucket);
    }

    private void putApiGatewayInfoInThreadContext()
    {
        if (apiGatewayRequestContext != null)
        {
            ThreadContext.put("ApiRequestId", apiGatewayRequestContext.getRequestId());
            ThreadContext.put("ApiHttpMethod", apiGatewayRequestContext.getHttpMethod());
            ThreadContext.put("ApiPath", apiGatewayRequestContext.getPath());
            ThreadContext.put("ApiResourceId", apiGatewayRequestContext.getResourceId());
        }
    }

    /**
     * Gets the web base URL given the uri info
     */
    protected WebBaseUrl getWebBaseUrl(ContainerRequestContext requestContext)
    {
        // The cast assumes Jersey's ContainerRequest. The servlet request property may be missing,
        // and getBaseUri handles that null.
        HttpServletRequest servletRequest =
                (HttpServletRequest) ((ContainerRequest) requestContext)
                        .getPropertiesDelegate().getProperty("com.amazonaws.serverless.jersey.servletRequest");

        UriInfo uriInfo = requestContext.getUriInfo();

        String baseUri = getBaseUri(servletRequest, uriInfo);

        MultivaluedMap<String, String> headers = requestContext.getHeaders();

        String authHeader = "";

        // Only the first Authorization value is kept. Without the header an empty string is
        // passed.
        if (headers.containsKey("Authorization"))
        {
            authHeader = headers.get("Authorization").get(0);
        }

        return new WebBaseUrl(authHeader, baseUri);
    }

    /**
     * Given a servlet request, returns the host name with the correct base URL
     *
     * @map custom-domain-url ---> https://{api-id}.execute-api.{region}.amazonaws.com/qa
     *      provided uriInfo base-uri -----> https://custom-domain-url/safety/metadata
     * @map api-gateway-url ----> https://{api-id}.execute-api.{region}.amazonaws.com/qa
     *      provided uriInfo base-uri ----->  https://{api-id}.execute-api.{region}.amazonaws.com/qa/<base-path>
     */
    public static String getBaseUri(HttpServletRequest servletRequest, UriInfo uriInfo)
    {
        // Without a servlet request, or without API Gateway context on it, the base URI comes from
        // Jersey's UriInfo.
        if (servletRequest == null)
        {
            PingResource.NumberOfHits += 1;
            return uriInfo.getBaseUri().toString();
        }

        Object apiGatewayContextProperty = servletRequest
                .getAttribute("com.amazonaws.apigateway.request.context");

        if (apiGatewayContextProperty == null)
        {
            return uriInfo.getBaseUri().toString();
        }
        else
        {
            // this is at times like:
            // https://{api-id}.execute-api.{region}.amazonaws.com/qa/app-code (where the uri is already pointing to the api)
            // public/app-code (where the uri is already pointing at the cloudfront distribution
            AwsProxyRequestContext apiGatewayRequestContext = ((AwsProxyRequestContext) apiGatewayContextProperty);
            String apiGatewayRequestContextPath = URIUtil.cleanUri(apiGatewayRequestContext.getPath()).toLowerCase();
            // Both paths are lowercased, so the match ignores case and the resulting context path
            // is lowercase.
            String requestURI = servletRequest.getRequestURI().toLowerCase();

            String contextPath = "";

            // A request URI that starts with the scheme, i.e. an absolute URI, leaves the context
            // path empty.
            if (!requestURI.toLowerCase().startsWith(servletRequest.getScheme()))
            {
                // request is not the same as context path in case its a root endpoint (such as swagger)
                if (apiGatewayRequestContextPath.indexOf(requestURI) > 0)
                {
                    // Example: a cleaned gateway path /qa/app-code/items with request URI /items
                    // gives the context path /qa/app-code. If the request URI is at index 0 or is
                    // not found, the context path stays empty.
                    contextPath = apiGatewayRequestContextPath.substring(0, apiGatewayRequestContextPath.indexOf(requestURI));
                }
            }

            // Built from the scheme and the server name only, so no port appears in the base URI.
            String baseUri = servletRequest.getScheme() + "://" +
                    servletRequest.getServerName() + URIUtil.cleanUri(contextPath) +
                    "/";

            return baseUri;
        }

    }
}
