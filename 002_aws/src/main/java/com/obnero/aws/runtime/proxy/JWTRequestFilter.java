/*
 * Turns an Authorization header into a SecurityContext whose principal carries the authenticated
 * user name. issueToken creates the Bearer tokens that this filter later verifies, and both sides
 * sign with HMAC-256 over the shared secret from ProxyConfigurationManager. filter picks the
 * scheme from the header prefix. For Basic it then decides by the annotation on the matched
 * resource method or class.
 */
package com.obnero.aws.runtime.proxy;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Authenticates a request by its Authorization header:
 * a Bearer JWT signed with the shared secret; on a resource marked {@link IDMBasicAuth} the Basic credentials
 * of the {@link IDMBasicAuthDetailProvider}; on one marked {@link JWTBasicAuth} Basic credentials whose password is a JWT.
 * A request without credentials stays anonymous; bad credentials are answered 401.
 */
@Priority(EnvironmentVariables.FilterPriorities.AUTHENTICATION)
public class JWTRequestFilter implements ContainerRequestFilter {
  private static final Logger logger = LogManager.getLogger(JWTRequestFilter.class);
  private static final String BEARER = "Bearer ";
  private static final String BASIC = "Basic ";

  @Context
  private ResourceInfo resourceInfo;

  @Override
  public void filter(ContainerRequestContext requestContext) {
    String authorization = requestContext.getHeaderString("Authorization");
    // With no header, or a blank one, the request keeps its existing security context.
    if (StringUtils.isBlank(authorization)) {
      return;
    }
    String userName = null;
    // Default scheme for the Basic branch; the token branch replaces it with Bearer.
    String scheme = SecurityContext.BASIC_AUTH;
    if (StringUtils.startsWithIgnoreCase(authorization, BEARER)) {
      // The prefix is matched case-insensitively, so "bearer abc" also works; whitespace after the
      // prefix is trimmed.
      userName = verifyToken(authorization.substring(BEARER.length()).trim());
      scheme = "Bearer";
    } else if (StringUtils.startsWithIgnoreCase(authorization, BASIC)) {
      // The split limit of 2 keeps any further colons in the password, so the decoded text u:p:q
      // gives user u and password p:q.
      String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
          StandardCharsets.UTF_8).split(":", 2);
      // Decoded text without a colon is answered 401.
      if (credentials.length != 2) {
        abort(requestContext);
        return;
      }
      if (isMarked(IDMBasicAuth.class)) {
        BasicAuthDetail basicAuthDetail = GuiceInjectorFactory.getInjector()
            .getInstance(IDMBasicAuthDetailProvider.class).getBasicAuthDetails();
        // A null detail, or a name or password that differs, leaves userName null, and the request
        // is refused below.
        if (basicAuthDetail != null && credentials[0].equals(basicAuthDetail.getUserName())
            && credentials[1].equals(basicAuthDetail.getPassword())) {
          userName = credentials[0];
        }
      } else if (isMarked(JWTBasicAuth.class)) {
        // The Basic user name is ignored here; the token's subject becomes the user.
        userName = verifyToken(credentials[1]);
      } else {
        // Basic credentials on an unmarked resource are neither checked nor refused, and the
        // request stays anonymous.
        return;
      }
    } else {
      // Any other scheme also leaves the request anonymous.
      return;
    }
    if (userName == null) {
      abort(requestContext);
      return;
    }
    // Keeps isSecure from the previous context, so the new context still reports the connection
    // the request came over.
    requestContext.setSecurityContext(newSecurityContext(new JWTPrincipal(userName), scheme,
        requestContext.getSecurityContext().isSecure()));
  }

  private boolean isMarked(Class<? extends Annotation> annotation) {
    // The method annotation is checked before the class annotation. Without a matched resource
    // method, nothing counts as marked.
    return resourceInfo != null && resourceInfo.getResourceMethod() != null
        && (resourceInfo.getResourceMethod().isAnnotationPresent(annotation)
        || resourceInfo.getResourceClass().isAnnotationPresent(annotation));
  }

  private static void abort(ContainerRequestContext requestContext) {
    requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
  }

  /**
   * @return The subject of a valid token, else null
   */
  private static String verifyToken(String token) {
    try {
      // verify checks the signature and the time claims the token carries. A token without a
      // subject yields null, which filter then refuses with 401.
      return JWT.require(getAlgorithm()).build().verify(token).getSubject();
    } catch (JWTVerificationException e) {
      logger.info("A token did not verify: " + e.getMessage());
      return null;
    }
  }

  private static Algorithm getAlgorithm() {
    // The algorithm is built from the secret on each call rather than cached.
    return Algorithm.HMAC256(ProxyConfigurationManager.getSharedSecret());
  }

  private static SecurityContext newSecurityContext(JWTPrincipal principal, String scheme, boolean secure) {
    return new SecurityContext() {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }

      @Override
      public boolean isUserInRole(String role) {
        // the roles are looked up only when a role is checked
        return Arrays.asList(GuiceInjectorFactory.getInjector().getInstance(ApplicationUserIdProvider.class)
            .getRolesByUserName(principal.getUserName())).contains(role);
      }

      @Override
      public boolean isSecure() {
        return secure;
      }

      @Override
      public String getAuthenticationScheme() {
        return scheme;
      }
    };
  }

  /**
   * @return A new token for the user of the principal, valid for the configured token duration
   */
  public static String issueToken(JWTPrincipal principal) {
    // With a configured duration of 3600000 ms, the token expires one hour after its issued-at
    // time.
    long now = System.currentTimeMillis();
    return JWT.create()
        .withSubject(principal.getUserName())
        .withIssuedAt(new Date(now))
        .withExpiresAt(new Date(now + ProxyConfigurationManager.getJwtTokenDurationInMillis()))
        .sign(getAlgorithm());
  }

  /**
   * Both getName and getUserName return the token subject or Basic user name the principal was
   * built with.
   */
  public static class JWTPrincipal implements Principal {
    private final String userName;

    public JWTPrincipal(String userName) {
      this.userName = userName;
    }

    public String getUserName() {
      return userName;
    }

    @Override
    public String getName() {
      return userName;
    }
  }
}
