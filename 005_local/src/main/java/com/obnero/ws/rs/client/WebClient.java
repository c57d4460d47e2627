/*
 * Posts a body as JSON to a path under a WebBaseUrl and returns the HTTP status with the decoded
 * response body. The short postUrl passes null headers and query parameters to the full one. The
 * full one builds the target, adds the query parameters, sets the headers and then the
 * Authorization header, posts, reads the entity and closes the response.
 */
package com.obnero.ws.rs.client;

import com.obnero.core.model.WebBaseUrl;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Posts JSON to the paths under a base url, with the Authorization header of that base url
 */
public class WebClient {

    /**
     * One JAX-RS client is shared by every instance. JacksonFeature lets Entity.json serialize the
     * body and lets readEntity map JSON onto responseType.
     */
    private static final Client client = ClientBuilder.newClient().register(JacksonFeature.class);

    private final WebBaseUrl webBaseUrl;

    public WebClient(WebBaseUrl webBaseUrl) {
        this.webBaseUrl = webBaseUrl;
    }

    public <T> WebClientResult<T> postUrl(String path, Object body, Class<T> responseType) {
        return postUrl(path, body, responseType, null, null);
    }

    public <T> WebClientResult<T> postUrl(String path, Object body, Class<T> responseType,
                                          MultivaluedMap<String, Object> headers, MultivaluedMap<String, String> queryParams) {
        WebTarget target = client.target(webBaseUrl.getBaseUrl()).path(path);
        if (queryParams != null) {
            for (String name : queryParams.keySet()) {
                // Each name is sent once for each of its values, so a name holding [a, b] becomes
                // ?name=a&name=b.
                target = target.queryParam(name, queryParams.get(name).toArray());
            }
        }
        // Under JAX-RS, headers(null) clears the headers, so the short overload sends only what
        // the lines below add.
        Invocation.Builder request = target.request().headers(headers);
        // The Authorization header is added only when the base url carries a non-blank auth
        // header.
        if (!StringUtils.isBlank(webBaseUrl.getAuthHeader())) {
            request = request.header("Authorization", webBaseUrl.getAuthHeader());
        }
        Response response = request.post(Entity.json(body));
        // The entity has to be read before close below. A response without a body, such as a 204,
        // gives a result with a null output but still its status.
        T output = response.hasEntity() ? response.readEntity(responseType) : null;
        response.close();
        return new WebClientResult<>(response.getStatus(), output);
    }

    public static class WebClientResult<T> {
        private final int status;
        private final T output;

        public WebClientResult(int status, T output) {
            this.status = status;
            this.output = output;
        }

        public int getStatus() {
            return status;
        }

        public T getOutput() {
            return output;
        }
    }
}
