/*
 * Serves health and keep-warm endpoints under /isalive. isAlive merges a self status, the release
 * number and the resolver's infrastructure ping statuses into one Config and renders it as
 * formatted JSON. keepWarm pings the database and adds a container id and the configuration cache
 * timestamp, then sleeps so the whole request lasts about the requested time. The release number
 * is its own endpoint and also part of isAlive's report, and the WebSocket ping endpoint only logs
 * the connection.
 */
package com.obnero.aws.resource;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;
import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.aws.runtime.proxy.InfraResourcePingerResolver;
import com.obnero.aws.runtime.proxy.PgDataSourceProvider;
import com.obnero.aws.runtime.proxy.ProxyConfigurationManager;
import com.obnero.core.model.ws.messaging.Models;
import com.obnero.util.RandomString;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/isalive")
public class PingResource {
    Logger logger = LogManager.getLogger(PingResource.class);
    /**
     * The container id for this container
     */
    public static final String CONTAINER_ID = new RandomString(7,
            new SecureRandom(),
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ").nextString();
    public static long NumberOfHits = 0;

    @Inject
    InfraResourcePingerResolver infraResourcePingerResolver;

    /**
     * Reports the health of this container and of its infrastructure resources.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.WILDCARD)
    public Response isAlive () {

        Config config = ConfigFactory.parseString ( "{}" );
        config = config.withValue ( "self", ConfigValueFactory.fromAnyRef ( "OK" ) );
        // withFallback keeps keys that are already present, so "self" overrides any key of the
        // same name from the release map or, below, from the ping statuses.
        config = config.withFallback ( ConfigFactory.parseMap ( this.releaseNumber () ) );

        if (infraResourcePingerResolver != null) {
            Config pingStatuses = infraResourcePingerResolver.getPingStatus ();
            config = config.withFallback ( pingStatuses );

        } else {
            // Without a resolver the report still returns 200, with an error entry whose key gets
            // a numeric suffix from this seeded generator.
            Random random = new Random ( 10 );

            config =
                    config.withValue ( "is-alive-internal-error-" + random.nextInt ( 10000 ),
                            ConfigValueFactory.fromAnyRef ( "InfraResourcePingerResolver is not configured" ) );
        }


        String statuses = getAsString ( config );
        return Response.status ( Response.Status.OK ).entity ( statuses ).build ();
    }

    protected String getAsString (Config config) {
        // concise() drops comments and origin info, and the formatted JSON setting gives an
        // indented object built from the merged root.
        return config.root ().render ( ConfigRenderOptions.concise ().setFormatted ( true ).setJson ( true ) );
    }

    /**
     * Pings the database connection and holds the request to keep the container warm.
     *
     * @param pauseForMilliSeconds How long, in milliseconds, the request should take
     */
    @GET
    @Path("/keep-warm/{pauseFor}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.WILDCARD)
    public Response keepWarm (@PathParam("pauseFor") long pauseForMilliSeconds) {
        long pauseForNanos = TimeUnit.MILLISECONDS.toNanos ( pauseForMilliSeconds );
        // The clock starts before the ping, so the time the ping takes counts against the
        // requested pause.
        Instant instantStart = Instant.now ();

        // PING THE DB CONNECTION
        PgDataSourceProvider.DefaultConnectionPinger defaultConnectionPinger =
                new PgDataSourceProvider.DefaultConnectionPinger ();
        Config config = defaultConnectionPinger.ping ();

        config = config
                .withValue ( "container-id", ConfigValueFactory.fromAnyRef ( CONTAINER_ID ) )
                .withValue ( "container-configuration-cache-timestamp",
                        ConfigValueFactory.fromAnyRef ( ConfigurationManager.getCurrentConfigurationCacheTimeStamp () ) );

        long elapsedNanos = Duration.between ( instantStart, Instant.now () ).toNanos ();
        // Worked example: a pauseFor of 500 gives 500,000,000 ns. If the ping and the extra values
        // take 120 ms, remainingNanos is worth 380 ms and the thread sleeps 380 ms. A ping slower
        // than the pause, or a zero or negative pause, skips the sleep.
        long remainingNanos = pauseForNanos - elapsedNanos;
        if (remainingNanos > 0) {
            try {
                // Converting to millis truncates, so up to just under one millisecond of the pause
                // is dropped.
                Thread.sleep ( TimeUnit.NANOSECONDS.toMillis ( remainingNanos ) );

            } catch (InterruptedException e) {
                // An interrupt is logged and reported in the body, and the response is still 200.
                logger.error ( "An exception during thread sleep", e );
                config = config.withValue ( "keep-warm-internal-error",
                        ConfigValueFactory.fromAnyRef ( "The thread sleep in keep-warm was interrupted" ) );
            }
        }

        return Response.status ( Response.Status.OK ).entity ( getAsString ( config ) ).build ();
    }


    @POST
    @Path("/message/any/ws-alive")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public void isWebSocketAlive (Models.PingWSMessage pingWSMessage) {

        // Returns void, so JAX-RS answers with 204 No Content after logging the sender's
        // connection id.
        logger.info ( "The connection with id " + pingWSMessage.getWebSocketMessageHeader ().getConnectionId () +
                " is alive" );
    }

    @GET
    @Path("/release-number")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, String> releaseNumber () {
        // isAlive also calls this directly as a fallback source, so the key set here appears in
        // the health report.
        Map<String, String> releaseNumbers = new HashMap<String, String> ();
        releaseNumbers.put ( "appReleaseNumber", ProxyConfigurationManager.getReleaseNumber () );

        return releaseNumbers;
    }
}
