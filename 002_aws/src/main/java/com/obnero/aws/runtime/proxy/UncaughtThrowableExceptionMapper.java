/*
 * Maps to a response every throwable that is not a WebApplicationException. An open transaction is
 * rolled back first. A ValidationException becomes its own status with its error list as JSON.
 * Anything else becomes status 522 with an UncaughtError carrying the request id, plus the stack
 * trace when configuration allows it.
 */
package com.obnero.aws.runtime.proxy;

import com.obnero.core.model.UncaughtError;
import com.obnero.core.model.ValidationException;
import com.obnero.util.ExceptionUtil;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.glassfish.jersey.spi.ExtendedExceptionMapper;

public class UncaughtThrowableExceptionMapper implements ExtendedExceptionMapper<Throwable> {
    private static Logger logger = LogManager.getLogger(UncaughtThrowableExceptionMapper.class);

    @Override
    public boolean isMappable(final Throwable throwable) {
        final String stackTraceAsString = ExceptionUtil.getStackTraceAsString(throwable);
        logger.error("An exception thrown: " + stackTraceAsString);
        // Logs the stack trace of every throwable checked here, including
        // WebApplicationExceptions, which this mapper then declines and leaves to Jersey.
        return !(throwable instanceof WebApplicationException);
    }

    public Response toResponse(Throwable throwable) {
        String stackTraceAsString = ExceptionUtil.getStackTraceAsString(throwable);
        try {
            // A rollback failure is only logged; a response is still built.
            if(PgDataSourceProvider.ConnectionManager.isTransactionStarted()) {
                PgDataSourceProvider.ConnectionManager.rollBackTransaction();
            }
        } catch (Exception ex) {
            logger.error("Error trying to roll back transaction: " + ExceptionUtil.getStackTraceAsString(ex));
        }
        if (throwable instanceof ValidationException) {
            return validationError((ValidationException) throwable).build();
        }
        // Falls back to an empty id when no ApiRequestId is in the logging context.
        final String apiRequestId = ThreadContext.containsKey("ApiRequestId")? ThreadContext.get("ApiRequestId") : "";

        // The stack trace is sent to the client only when configuration enables it, otherwise an
        // empty string.
        final String stackTrace = ProxyConfigurationManager.isReturnExceptionInHttpResponse() ? stackTraceAsString : "";
        return Response.status(522)
                .entity(new UncaughtError(apiRequestId, stackTrace))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private static Response.ResponseBuilder validationError(final ValidationException ex) {
        if (ex.getHttpStatusCode() == 0) { // a status code of 0 is the default and maps to unprocessable entity
            return Response.status(422, ex.getMessage())
                    .entity(ex.getErrors())
                    .type(MediaType.APPLICATION_JSON);
        } else {
            // Any other status is used as is, for example 400 with the exception message as reason
            // phrase.
            return Response.status(ex.getHttpStatusCode(), ex.getMessage())
                    .entity(ex.getErrors())
                    .type(MediaType.APPLICATION_JSON);
        }
    }
}
