/*
 * Wraps each resource call bound by @Transactional in a database transaction. A request filter
 * starts the transaction, and a response filter commits it on a 2xx status or rolls it back
 * otherwise. Both work through the transaction state held by
 * PgDataSourceProvider.ConnectionManager, and their order comes from the priorities in
 * EnvironmentVariables.FilterPriorities.
 */
package com.obnero.aws.runtime.proxy;

import java.sql.SQLException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransactionFilters {
    @Transactional
    @Priority(EnvironmentVariables.FilterPriorities.START_TRANSACTION)
    public static class StartTransactionFilter implements ContainerRequestFilter {
        private static final Logger logger = LogManager.getLogger(StartTransactionFilter.class);

        @Override
        public void filter(ContainerRequestContext requestContext) {
            try {
                PgDataSourceProvider.ConnectionManager.startTransaction();
            } catch (SQLException e) {
                logger.error("Error while starting transaction", e);
                e.printStackTrace();
                // Ends the request with a 500 before the resource method runs.
                requestContext.abortWith(Response.serverError().build());
            }
        }
    }

    @Transactional
    @Priority(EnvironmentVariables.FilterPriorities.END_TRANSACTION)
    public static class EndTransactionFilter implements ContainerResponseFilter {
        private static final Logger logger = LogManager.getLogger(EndTransactionFilter.class);

        @Override
        public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
            try {
                // Does nothing when no transaction is open, for example after the start filter
                // failed.
                if (PgDataSourceProvider.ConnectionManager.isTransactionStarted()) {
                    // SUCCESSFUL covers 200 to 299, so a 204 commits while a 302 or 404 rolls
                    // back.
                    if (responseContext.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                        PgDataSourceProvider.ConnectionManager.commitTransaction();
                    } else {
                        logger.warn("A transaction was started but not committed because the Resource produced a http status code that was not of the family 2xx. The status code was: " + responseContext.getStatus());
                        // This is important otherwise the connection will keep the transaction open
                        PgDataSourceProvider.ConnectionManager.rollBackTransaction();
                    }
                }
            } catch (SQLException e) {
                logger.error("Error while committing transaction", e);
                // nothing was committed: roll back what is left and answer no success
                try {
                    PgDataSourceProvider.ConnectionManager.rollBackTransaction();
                } catch (SQLException rollBackException) {
                    logger.error("Error while rolling back transaction", rollBackException);
                }
                // The client gets a 500 with no body instead of the resource's response.
                responseContext.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseContext.setEntity(null);
            }
        }
    }
}
