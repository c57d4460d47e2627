package com.obnero.core.model;

/**
 * The base url of the current request and the Authorization header it came with
 */
public class WebBaseUrl {

    private final String authHeader;
    private final String baseUrl;

    public WebBaseUrl(String authHeader, String baseUrl) {
        this.authHeader = authHeader;
        this.baseUrl = baseUrl;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
