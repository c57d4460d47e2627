/*
 * Gives tests endpoints under /test that each provoke one runtime behavior. They cover an
 * unchecked exception, a validation error with a chosen status, a database write that may fail
 * afterward, the server connection in use, the principal seen under two auth annotations, and
 * WebSocket connect and message bodies.
 */
package com.obnero.aws.testapp;

import com.google.inject.Provider;
import com.obnero.aws.runtime.proxy.IDMBasicAuth;
import com.obnero.aws.runtime.proxy.JWTBasicAuth;
import com.obnero.aws.runtime.proxy.Transactional;
import com.obnero.core.model.ValidationException;
import com.obnero.core.model.ws.messaging.Models;

import java.util.Collections;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.AbstractDataSource;

@Path("/test")
@javax.ws.rs.Produces(MediaType.APPLICATION_JSON)
public class TestResource {

    @Inject
    Provider<AbstractDataSource> dataSourceProvider;

    @Context
    SecurityContext securityContext;

    @GET
    @Path("/fail")
    public String fail() {
        throw new IllegalStateException("failing on purpose");
    }

    @GET
    @Path("/invalid")
    public String invalid(@QueryParam("status") int status) {
        // A missing status query parameter binds as 0, since an absent primitive parameter takes
        // its default.
        throw new ValidationException("invalid on purpose", Collections.singletonList("name is missing"), status);
    }

    @POST
    @Path("/note/{text}")
    @Transactional
    public Response note(@PathParam("text") String text, @QueryParam("status") int status) {
        // The row is written before status is checked, so a negative status throws after the
        // insert and a test can see whether @Transactional undoes it.
        new JdbcTemplate(dataSourceProvider.get()).update("insert into note (text) values (?)", text);
        if (status < 0) {
            throw new IllegalStateException("failing after the write");
        }
        // JAX-RS rejects a status below 100 with IllegalArgumentException, so 0, the value when
        // status is missing, also fails after the write.
        return Response.status(status).entity(text).build();
    }

    @GET
    @Path("/connection")
    public String connection() {
        // pg_backend_pid identifies the server process behind the session, so equal answers from
        // two calls mean the same database session served both.
        return String.valueOf(new JdbcTemplate(dataSourceProvider.get()).queryForObject("select pg_backend_pid()", Integer.class));
    }

    @GET
    @Path("/idm")
    @IDMBasicAuth
    public String idm() {
        // With no principal, String.valueOf gives the text null.
        return String.valueOf(securityContext.getUserPrincipal() == null ? null : securityContext.getUserPrincipal().getName());
    }

    @GET
    @Path("/jwt-basic")
    @JWTBasicAuth
    public String jwtBasic() {
        return idm();
    }

    @POST
    @Path("/ws/connect")
    @Consumes(MediaType.APPLICATION_JSON)
    public String connect(Models.WebSocketMessageHeader header) {
        return "connected " + header.getConnectionId() + " as " + idm();
    }

    @POST
    @Path("/ws/message")
    @Consumes(MediaType.APPLICATION_JSON)
    public String message(Models.WebSocketMessage<Models.WebSocketMessageBody> message, @QueryParam("room") String room) {
        // Connection c1, room r and text hi give c1 r hi; a missing room or text appears as null.
        return message.getWebSocketMessageHeader().getConnectionId() + " " + room + " " + message.getWebSocketMessageBody().getFields().get("text");
    }
}
