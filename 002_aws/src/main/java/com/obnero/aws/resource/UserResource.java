package com.obnero.aws.resource;

import com.obnero.aws.runtime.proxy.ApplicationUserIdProvider;
import com.obnero.aws.runtime.proxy.JWTRequestFilter;
import com.obnero.aws.runtime.proxy.Transactional;

import java.security.Principal;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Logs in users authenticated by a JWT token, provisioning them on first login,
 * and refreshes their tokens.
 */

@Path("/user")
public class UserResource {

    @Inject
    private ApplicationUserIdProvider userHandler;

    @Context
    private SecurityContext securityContext;

    @POST
    @Path("/login")
    @Produces(MediaType.TEXT_PLAIN)
    @Transactional
    public Response login() {

        Principal principal = securityContext.getUserPrincipal();
        // Provisioning needs the JWT principal's data. A missing principal or one of any other
        // type fails the request.
        if (!(principal instanceof JWTRequestFilter.JWTPrincipal)) {
            throw new RuntimeException("Expected a JWT Token for login");
        }

        JWTRequestFilter.JWTPrincipal jwtPrincipal = (JWTRequestFilter.JWTPrincipal) principal;
        String userName = jwtPrincipal.getUserName();
        if (StringUtils.isBlank(userName)) {
            throw new RuntimeException("Principal.getName() cannot be blank");
        }

        // ensure that the user exists. If they don't, then provision them.
        Long userId = null;
        // The existence check and then either the lookup or provisioning all run inside this
        // request's transaction.
        if (userHandler.isUserExists(userName)) {
            userId = userHandler.getUserByName(userName);
        } else {
            userId = userHandler.provisionUser(jwtPrincipal);
        }

        // Either path may yield null, and that is treated as a failure rather than answered with
        // OK.
        if (userId == null) {
            throw new RuntimeException("Couldn't find or provision user with name " + jwtPrincipal.getName());
        }

        return Response.ok("OK").build();
    }

    /**
     * Issues a new token for the current JWTPrincipal.
     *
     * @return The issued token as the response entity.
     */
    @GET
    @Path("/token/refresh")
    public Response refreshToken() {
        // A principal of another type throws ClassCastException. A null principal is passed on to
        // issueToken as is.
        JWTRequestFilter.JWTPrincipal jwtPrincipal = (JWTRequestFilter.JWTPrincipal) securityContext.getUserPrincipal();

        String token = JWTRequestFilter.issueToken(jwtPrincipal);
        return Response.ok().entity(token).build();
    }
}
