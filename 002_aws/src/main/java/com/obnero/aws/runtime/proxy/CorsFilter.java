/*
 * Response filter that echoes the request's Origin back, together with the configured header and
 * method lists, only when the lowercased origin is in the allowed set; any other response is left
 * without CORS headers. The allowed values come in through the setters before requests are
 * filtered.
 */
package com.obnero.aws.runtime.proxy;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Adds the CORS headers to the answer of a request whose Origin is allowed
 */
public class CorsFilter implements ContainerResponseFilter {

  /**
   * Entries must be lowercase, because the lookup lowercases the incoming origin. An empty set
   * allows no origin.
   */
  private Set<String> allowedOrigins = new HashSet<>();
  private String allowedHeaders;
  private String allowedMethods;

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
    String origin = requestContext.getHeaderString("Origin");
    if (origin == null || !allowedOrigins.contains(origin.toLowerCase())) {
      return;
    }
    MultivaluedMap<String, Object> headers = responseContext.getHeaders();
    // The origin is sent back exactly as it came in, not lowercased.
    headers.putSingle("Access-Control-Allow-Origin", origin);
    headers.putSingle("Access-Control-Allow-Headers", allowedHeaders);
    headers.putSingle("Access-Control-Allow-Methods", allowedMethods);
  }

  public void setAllowedOrigins(Set<String> allowedOrigins) {
    this.allowedOrigins = allowedOrigins;
  }

  public void setAllowedHeaders(String allowedHeaders) {
    this.allowedHeaders = allowedHeaders;
  }

  public void setAllowedMethods(String allowedMethods) {
    this.allowedMethods = allowedMethods;
  }
}
