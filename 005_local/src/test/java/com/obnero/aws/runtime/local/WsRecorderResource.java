/*
 * JAX-RS resource at /ws-record that the web socket bridge posts connect, disconnect and message
 * calls to; each post appends one space-separated line to a list held for the whole server, a
 * plain GET returns those lines joined by newlines, and /connection reports the PostgreSQL backend
 * process id of the injected data source.
 */
package com.obnero.aws.runtime.local;

import com.google.inject.Provider;
import com.obnero.core.model.ws.messaging.Models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * A test component of the server: records what the web socket bridge posts to it
 */
@Path("/ws-record")
public class WsRecorderResource {

    /**
     * Static, so lines outlive each resource instance; the copy-on-write list lets posts and reads
     * on different threads proceed without locking.
     */
    private static final List<String> RECORD = new CopyOnWriteArrayList<>();

    @Inject
    Provider<AbstractDataSource> dataSourceProvider;

    @Context
    SecurityContext securityContext;

    @POST
    @Path("/{event: connect|disconnect}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void connect(@javax.ws.rs.PathParam("event") String event, Models.WebSocketMessageHeader header) {
        // The user name comes from the request's security context, so the bridge's post must carry
        // an authenticated principal.
        RECORD.add(event + " " + header.getConnectionId() + " " + securityContext.getUserPrincipal().getName());
    }

    @POST
    @Path("/message")
    @Consumes(MediaType.APPLICATION_JSON)
    public void message(Models.WebSocketMessage<Models.WebSocketMessageBody> message, @QueryParam("room") String room) {
        RECORD.add("message " + message.getWebSocketMessageHeader().getConnectionId() + " " + room + " "
                + message.getWebSocketMessageBody().getFields().get("text"));
    }

    @GET
    public String record() {
        return String.join("\n", RECORD);
    }

    @GET
    @Path("/connection")
    public String connection() {
        return String.valueOf(new JdbcTemplate(dataSourceProvider.get()).queryForObject("select pg_backend_pid()", Integer.class));
    }
}
