/*
 * Runtime exception that carries the individual validation messages alongside its summary message,
 * plus the HTTP status to answer with. The two-argument constructor stores 0, the value that
 * stands for the default status.
 */
package com.obnero.core.model;

import java.util.List;

/**
 * A request that did not validate. A status code of 0 answers 422 (unprocessable entity).
 */
public class ValidationException extends RuntimeException {

    private final List<String> errors;
    /**
     * 0 when the status is not given; any other value is kept exactly as passed.
     */
    private final int httpStatusCode;

    public ValidationException(String message, List<String> errors) {
        this(message, errors, 0);
    }

    public ValidationException(String message, List<String> errors, int httpStatusCode) {
        super(message);
        this.errors = errors;
        this.httpStatusCode = httpStatusCode;
    }

    public List<String> getErrors() {
        return errors;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
