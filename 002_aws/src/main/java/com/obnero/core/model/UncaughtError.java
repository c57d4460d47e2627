package com.obnero.core.model;

/**
 * The body of the answer to an uncaught exception
 */
public class UncaughtError {

    private final String apiRequestId;
    private final String stackTrace;

    public UncaughtError(String apiRequestId, String stackTrace) {
        this.apiRequestId = apiRequestId;
        this.stackTrace = stackTrace;
    }

    public String getApiRequestId() {
        return apiRequestId;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
