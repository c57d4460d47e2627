/*
 * Serves as the AWS Lambda entry point: API Gateway proxy events are handed to a Jersey
 * application and container handler, which are built once per container in the static initializer
 * and shared by every later invocation. Before that, an event whose text contains a connectionId
 * key is treated as a WebSocket event. It is rewritten into an HTTP POST proxy event whose path,
 * headers and JSON body come from the WebSocket message header. If anything fails, the database
 * transaction is rolled back, the connection is reset and the error is rethrown. The configuration
 * context is cleared and the output stream closed on every invocation.
 */
package com.obnero.aws.runtime.proxy;

import com.amazonaws.serverless.proxy.jersey.JerseyLambdaContainerHandler;
import com.amazonaws.serverless.proxy.model.AwsProxyRequest;
import com.amazonaws.serverless.proxy.model.AwsProxyResponse;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.aws.resource.PingResource;
import com.obnero.core.model.SerDeHelper;
import com.obnero.core.model.ws.messaging.Models;
import com.obnero.websocket.WebSocketMessageRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.server.ResourceConfig;

public class StreamLambdaHandler implements RequestStreamHandler {
    private static final Logger logger = LogManager.getLogger(StreamLambdaHandler.class);
    private static final ResourceConfig jerseyApplication;
    /**
     * Static, so one handler serves all warm invocations in the same container; proxyStream is its
     * only use here.
     */
    private static final JerseyLambdaContainerHandler<AwsProxyRequest, AwsProxyResponse> handler;

    static {
        final long startTime = System.nanoTime();
        try {
            // The JDK lets this factory be set only once per JVM and throws an Error on a second
            // attempt. The catch records the outcome in CustomJerseyApplication instead of failing
            // class initialization.
            URL.setURLStreamHandlerFactory(new S3URLStreamHandlerFactory());
            CustomJerseyApplication.setUrlStreamHandlerFactoryInitialized(true);
        } catch (Error error) {
            CustomJerseyApplication.setUrlStreamHandlerFactoryInitialized(false);
            logger.warn("URL.setURLStreamHandlerFactory failed to set S3URLStreamHandlerFactory");
        }
        // The configuration context is set only around building the application and handler, and
        // is removed again as soon as the handler exists.
        ProxyConfigurationManager.setConfigurationContext();
        // Gets initialized on only a cold start and stays in memory for all subsequent warm start
        jerseyApplication = new CustomJerseyApplication();
        handler = JerseyLambdaContainerHandler.getAwsProxyHandler(jerseyApplication);
        ConfigurationManager.removeConfigurationContext();
        final long endtime = System.nanoTime();
        // toSeconds truncates, so a start of 1.8e9 ns logs as 1 and anything under one second logs
        // as 0.
        logger.info(String.format("Lambda jersey global initialization time:%s Container Id: %s", TimeUnit.NANOSECONDS.toSeconds(endtime - startTime), PingResource.CONTAINER_ID));
    }

    public StreamLambdaHandler() {
    }

    @Override
    public void handleRequest(final InputStream inputStream, final OutputStream outputStream, final Context context) throws IOException {
        try {
            // Reads the whole event into memory and returns a fresh stream, because the text must
            // be inspected, and possibly rewritten, before the container reads it.
            final InputStream preprocessedInputStream = preprocessToShapeWebSocketRequest(inputStream);
            ThreadContext.put("AWSRequestId", context.getAwsRequestId());
            PingResource.NumberOfHits++;
            handler.proxyStream(preprocessedInputStream, outputStream, context);
        } catch (Throwable ex) {
            // It is important that we roll back the transaction if there's an exception
            try {
                // Roll back first and only then reset the connection. A failure in either step is
                // only logged, so the original throwable is still wrapped and rethrown and Lambda
                // reports the invocation as failed.
                PgDataSourceProvider.ConnectionManager.rollBackTransaction();

                // After the roll back, reset the connection
                PgDataSourceProvider.ConnectionManager.resetConnection();

            } catch (Exception rollBackException) {
                logger.error("Error while trying to rollback the transaction", rollBackException);
            }
            throw new RuntimeException("The lambda proxy failed, any transactions will be rolled back", ex);
        } finally {
            // Runs on success as well, so context left by the request does not leak into the next
            // warm invocation that reuses this container.
            ConfigurationManager.removeConfigurationContext();
            outputStream.close();
        }
    }

    private InputStream preprocessToShapeWebSocketRequest(final InputStream inputStream) throws IOException {
        final String input = IOUtils.toString(inputStream, Charset.defaultCharset());
        // The test is a plain substring match on the raw text. Any event containing this key
        // anywhere takes the WebSocket path, and every other event is passed on byte for byte as
        // read.
        if (!input.contains("\"connectionId\":")) {
            // if the input stream is not a web socket request, then no pre-processing is needed
            return new ByteArrayInputStream(input.getBytes());
        }
        final ObjectNode inputStreamAsJsonNode = (ObjectNode) SerDeHelper.createObjectMapperV2().readTree(input);
        // findValue returns the first requestContext found in a depth-first search of the event.
        final ObjectNode requestContextJsonNode = (ObjectNode) inputStreamAsJsonNode.findValue("requestContext");
        final JsonNode connectionIdNode = requestContextJsonNode.findPath("connectionId");
        assert connectionIdNode.isTextual();
        final String connectionId = connectionIdNode.asText();
        // A missing routeKey gives Jackson's MissingNode, whose text is empty. No branch below
        // matches, and the event is only re-serialized.
        final JsonNode routeKeyNode = inputStreamAsJsonNode.at("/requestContext/routeKey");
        final String routeKey = routeKeyNode.asText();
        // These are the API Gateway WebSocket route keys, compared ignoring case; connect and
        // disconnect differ only in which header path the function picks.
        if (routeKey.equalsIgnoreCase("$connect")) {
            // This is web-socket connect request
            reshapeWSConnectToHttpRequest(inputStreamAsJsonNode, connectionId, webSocketMessageHeader -> webSocketMessageHeader.getAppConnectResourcePath());
        } else if (routeKey.equalsIgnoreCase("$default")) {
            // This is web-socket message request
            reshapeWSMessageToHttpRequest(inputStreamAsJsonNode, connectionId);
        } else if (routeKey.equalsIgnoreCase("$disconnect")) {
            // This is web-socket disconnect request
            reshapeWSConnectToHttpRequest(inputStreamAsJsonNode, connectionId, webSocketMessageHeader -> webSocketMessageHeader.getAppDisconnectResourcePath());
        }

        // The node is rewritten in place by the reshape methods, so serializing it here yields the
        // reshaped proxy event.
        return new ByteArrayInputStream(inputStreamAsJsonNode.toString().getBytes());
    }

    /**
     * Builds a message header from the connect query parameters, each single value wrapped in a
     * one-element list. The header is serialized as the POST body and sent to the path that
     * appUrlRetriever selects.
     */
    private void reshapeWSConnectToHttpRequest(final ObjectNode inputStreamAsJsonNode, final String connectionId, Function<Models.WebSocketMessageHeader, String> appUrlRetriever) throws JsonProcessingException {
        // With no queryStringParameters, findPath gives a MissingNode with no fields, so the
        // header is built from an empty map.
        final JsonNode inputParameterMapNode = inputStreamAsJsonNode.findPath("queryStringParameters");
        final Map<String, List<String>> parameters = new HashMap<>();
        inputParameterMapNode.fields().forEachRemaining(field -> {
            parameters.put(field.getKey(), asList(field));
        });
        final Models.WebSocketMessageHeader webSocketMessageHeader = Models.WebSocketMessageHeader.fromConnectParameterMap(connectionId, parameters);

        final String path = appUrlRetriever.apply(webSocketMessageHeader);

        final String httpPostBodyString = SerDeHelper.createObjectMapperV2().writeValueAsString(webSocketMessageHeader);
        reshapeWSToHttp(inputStreamAsJsonNode, webSocketMessageHeader, path, httpPostBodyString);
    }

    private void reshapeWSMessageToHttpRequest(final ObjectNode inputStreamAsJsonNode, final String connectionId) throws JsonProcessingException {
        // The WebSocket frame text is in body; the registry parses it into a typed message.
        final String message = inputStreamAsJsonNode.findValue("body").asText();
        final WebSocketMessageRegistry webSocketMessageRegistry = GuiceInjectorFactory.getInjector().getInstance(WebSocketMessageRegistry.class);
        final Models.WebSocketMessage<? extends Models.WebSocketMessageBody> webSocketMessage = webSocketMessageRegistry.parseAsWebSocketMessage(message);
        // The connection id from the request context overwrites whatever the client put in the
        // header.
        webSocketMessage.getWebSocketMessageHeader().setConnectionId(connectionId);
        final Models.WebSocketMessageHeader webSocketMessageHeader = webSocketMessage.getWebSocketMessageHeader();
        final Models.WebSocketMessageBody webSocketMessageBody = webSocketMessage.getWebSocketMessageBody();
        assert (webSocketMessageHeader != null);
        final String path = webSocketMessageHeader.getAppMessageResourcePath();
        final String httpPostBodyString = SerDeHelper.createObjectMapperV2().writeValueAsString(webSocketMessage);
        // Replaces the original request headers with an empty object before reshapeWSToHttp fills
        // them. A message request therefore carries only the three headers set there.
        inputStreamAsJsonNode.putObject("headers");
        reshapeWSToHttp(inputStreamAsJsonNode, webSocketMessageHeader, path, httpPostBodyString);
        // For example, query params {"page":"2"} become queryStringParameters {"page":"2"} and
        // multiValueQueryStringParameters {"page":["2"]}.
        final ObjectNode queryStringParameters = inputStreamAsJsonNode.putObject("queryStringParameters");
        webSocketMessageBody.getQueryParams().forEach((key, value) -> queryStringParameters.put(key, value));
        // the container reads the multi-value query parameters
        final ObjectNode multiValueQueryStringParameters = inputStreamAsJsonNode.putObject("multiValueQueryStringParameters");
        webSocketMessageBody.getQueryParams().forEach((key, value) -> multiValueQueryStringParameters.putArray(key).add(value));
    }

    /**
     * Turns the event into a POST proxy request. It sets bearer auth from the header's access
     * token and JSON content headers, mirrors headers into multiValueHeaders, and sets the path
     * and body. requestContext.path gets the stage as a prefix: stage "dev" with path "/ws/x"
     * gives "/dev/ws/x".
     */
    private void reshapeWSToHttp(final ObjectNode inputStreamAsJsonNode, final Models.WebSocketMessageHeader webSocketMessageHeader, final String path, final String httpPostBodyString) {
        // For connect and disconnect the original headers are kept and the three entries below are
        // added over them.
        final ObjectNode headersNode = (ObjectNode) inputStreamAsJsonNode.findValue("headers");
        headersNode.put("Authorization", "Bearer " + webSocketMessageHeader.getAccessToken());
        headersNode.put("Content-Type", "application/json");
        headersNode.put("Accept", "application/json");
        // the container reads the multi-value headers
        final ObjectNode multiValueHeadersNode = inputStreamAsJsonNode.putObject("multiValueHeaders");
        // Every header becomes a one-element array, built after the additions so the multi-value
        // view includes them.
        headersNode.fields().forEachRemaining(header -> multiValueHeadersNode.putArray(header.getKey()).add(header.getValue()));
        inputStreamAsJsonNode.put("httpMethod", "POST");
        inputStreamAsJsonNode.put("path", path);
        inputStreamAsJsonNode.put("body", httpPostBodyString);
        final ObjectNode requestContextNode = (ObjectNode) inputStreamAsJsonNode.findValue("requestContext");
        final String apiGatewayStage = requestContextNode.get("stage").asText();
        final String requestContextPath = "/" + apiGatewayStage + path;
        requestContextNode.put("path", requestContextPath);
    }

    private List<String> asList(final Map.Entry<String, JsonNode> field) {
        final List<String> list = new ArrayList<>();
        list.add(field.getValue().asText());
        return list;
    }

}
