package com.obnero.aws.runtime.proxy;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;
import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.aws.configuration.DbConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.jdbc.datasource.ConnectionProxy;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Supplies the single-connection data source for the "default" PostgreSQL connection. Every call
 * to get() builds a new data source that is not yet connected, so whether callers share one
 * connection across calls depends on how this provider is bound.
 */
public class PgDataSourceProvider implements Provider<AbstractDataSource>
{
    private static Logger logger = LogManager.getLogger(PgDataSourceProvider.class);

    @Inject
    public PgDataSourceProvider()
    {
    }

    /**
     * Builds the connection properties for the data source
     */
    private Properties getConnectionProperties()
    {
        Properties properties = new Properties();

        if (ConfigurationManager.getCurrentConfigurationContext() != null)
        {
            properties.setProperty("ApplicationName", ConfigurationManager.getCurrentConfigurationContext().toCoordinateKey());
        }

        // set commit properties
        properties.setProperty("readOnly", "true");

        // Connections start read-only. Only startTransaction makes them writable, and leaving a
        // transaction makes them read-only again.
        return properties;
    }

    /**
     * Get the @link{javax.sql.DataSource} to be injected into the application's guice module
     */
    @Override
    public AbstractDataSource get()
    {
        // Only the connection named "default" is used. Any type other than PostgreSQL fails below
        // when the data source is requested.
        DbConnection dbConnection = ConfigurationManager.getDbConnection("default");

        SingleConnectionDataSource dataSource = new SingleConnectionDataSource();

        // With close suppressed, callers get a proxy whose close() leaves the shared connection
        // open. This is why ConnectionManager unwraps ConnectionProxy.
        dataSource.setSuppressClose(true);
        // Auto-commit on is the idle state that takeConnectionOutOfTransactionMode restores after
        // each transaction.
        dataSource.setAutoCommit(true);

        if (dbConnection.getDbTypeEnum() == DbConnection.DbType.PG)
        {
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl(dbConnection.getUrl());
            // The read-write account is used even though connections open read-only, so writing
            // only needs startTransaction, not a different login.
            dataSource.setUsername(dbConnection.getSchemaReadWriteUser());
            dataSource.setPassword(dbConnection.getSchemaReadWritePassword());
            dataSource.setConnectionProperties(getConnectionProperties());
            return dataSource;
        }
        else
        {
            throw new RuntimeException(String.format("%s db type not supported",
                    dbConnection.getDbTypeEnum()));
        }
    }

    /**
     * Class to manage database connections per thread
     */
    public static class ConnectionManager
    {
        private static final Logger logger = LogManager
                .getLogger(ConnectionManager.class);

        /**
         * Per-thread flag that startTransaction sets and commit or rollback clears. Unset (null)
         * reads as false. It records only whether this thread started a transaction, not the state
         * of the connection.
         */
        private static ThreadLocal<Boolean> isTransactionStarted = new ThreadLocal<>();

        /**
         * Checks whether the thread-local connection is closed.
         * <p/>
         * Null connections are counted as false.
         * Also takes care of checking if a connection is a proxy.
         */
        public static boolean isClosed() throws SQLException
        {
            // Getting the connection opens one if the data source holds none yet, so this check
            // can itself connect.
            Connection connection = getCurrentConnection();

            if (connection == null)
            {
                return false;
            }

            if (connection instanceof ConnectionProxy)
            {
                // The close-suppressing proxy is unwrapped so the state of the physical connection
                // is reported.
                return ((ConnectionProxy) connection).getTargetConnection().isClosed();
            }
            else
            {
                return connection.isClosed();
            }
        }

        /**
         * Checks whether the thread-local connection is a proxy
         * <p/>
         * Null connections are counted as false.
         */
        public static boolean isProxy() throws SQLException
        {
            Connection connection = getCurrentConnection();

            if (connection == null)
            {
                return false;
            }

            return connection instanceof ConnectionProxy;
        }

        /**
         * Gets the current data source, or null if it is not a SingleConnectionDataSource
         * or could not be obtained
         */
        public static SingleConnectionDataSource getCurrentDataSource()
        {
            try
            {
                // The data source is looked up again on every call. Any RuntimeException from the
                // injector or the provider is logged and turns into null.
                Injector injector = GuiceInjectorFactory.getInjector();
                Provider<AbstractDataSource> dsProvider = injector.getInstance(new Key<Provider<AbstractDataSource>>()
                {
                });

                AbstractDataSource currentDataSource = dsProvider.get();

                if (currentDataSource instanceof SingleConnectionDataSource)
                {
                    return (SingleConnectionDataSource) currentDataSource;
                }
                else
                {
                    logger.error(String.format("%s supports only %s at this time",
                            ConnectionManager.class.getCanonicalName(),
                            SingleConnectionDataSource.class.getCanonicalName()));
                }
            }
            catch (RuntimeException configurationException)
            {
                logger.error("The data source provider was not configured correctly.", configurationException);
            }

            return null;
        }

        /**
         * Gets the current transaction connection from the connection manager.
         */
        public static Connection getCurrentConnection() throws SQLException
        {
            SingleConnectionDataSource currentDataSource = getCurrentDataSource();

            if (currentDataSource == null)
            {
                return null;
            }

            return currentDataSource.getConnection();
        }

        /**
         * Puts the connection in transaction, non auto-commit mode
         * <p/>
         * This method re-issues commands to look up the connection again.
         */
        public static void startTransaction() throws SQLException
        {
            Connection conn = getCurrentConnection();

            if (conn == null)
            {
                warnAboutConnectionNotFound();
                return;
            }

            // Read-only is lifted while auto-commit is still on, because JDBC does not allow
            // setReadOnly during a transaction. Keep this order.
            conn.setReadOnly(false);
            conn.setAutoCommit(false);

            // Set only after both calls succeed. If either throws, commit and rollback stay no-ops
            // for this thread.
            isTransactionStarted.set(true);
        }

        /**
         * Commits a transaction on a connection.
         * <p/>
         * This method re-issues commands to look up the connection again.
         */
        public static void commitTransaction() throws SQLException
        {
            Connection conn = getCurrentConnection();

            if (conn == null)
            {
                warnAboutConnectionNotFound();
                return;
            }

            // Commit and rollback do nothing unless this thread called startTransaction, so
            // callers may call them unconditionally, as the request filter does with rollback.
            if (!isTransactionStarted())
            {
                return;
            }

            // If commit throws, the flag stays set and the connection stays in manual-commit mode
            // until a later rollback clears both.
            conn.commit();

            takeConnectionOutOfTransactionMode(conn);
        }

        /**
         * Rolls back a transaction on a connection.
         * <p/>
         * This method re-issues commands to look up the connection again.
         */
        public static void rollBackTransaction() throws SQLException
        {
            Connection conn = getCurrentConnection();

            if (conn == null)
            {
                warnAboutConnectionNotFound();
                return;
            }

            if (!isTransactionStarted())
            {
                return;
            }

            conn.rollback();

            takeConnectionOutOfTransactionMode(conn);
        }

        /**
         * Takes the connection out of transaction mode (if there was one active)
         */
        protected static void takeConnectionOutOfTransactionMode(Connection conn) throws SQLException
        {
            // The flag is cleared first, so the thread counts as out of transaction mode even if
            // restoring the connection settings throws.
            isTransactionStarted.set(false);
            // Auto-commit is restored before read-only is set, since JDBC does not allow
            // setReadOnly inside a transaction.
            conn.setAutoCommit(true);
            conn.setReadOnly(true);
        }

        /**
         * Checks whether a transaction has been started.
         * <p/>
         * Does NOT check if a connection has started a transaction and can handle queries via the proxy
         */
        public static boolean isTransactionStarted()
        {
            Boolean isTranStarted = isTransactionStarted.get();

            if (isTranStarted == null)
            {
                return false;
            }
            else
            {
                return isTranStarted;
            }
        }

        /**
         * Warns about a connection not being found
         */
        private static void warnAboutConnectionNotFound()
        {
            logger.warn(
                    "A connection could not be found on the current thread. Transaction not started or committed. Ensure :\n" +
                            "1. SingleConnectionDataSource is being used\n" +
                            String.format("2. Its being injected as a singleton using Injector returned by %s",
                                    GuiceInjectorFactory.class.getCanonicalName()));
        }

        /**
         * Logs a warning about an incorrect connection state.
         */
        private static void warnAboutIncorrectConnectionState()
        {
            logger.warn("Possibly some rogue application code has flipped the autocommit mode on the connection");
        }

        /**
         * Method to reset the current connection.
         * <p/>
         * If the underlying spring data source is the single connection data source, it closes the underlying connection (if it exists)
         */
        public static void resetConnection()
        {
            SingleConnectionDataSource currentDataSource = getCurrentDataSource();

            if (currentDataSource == null)
            {
                return;
            }

            // Closes the held connection. The next getConnection opens a fresh one.
            currentDataSource.resetConnection();
        }

        /**
         * Resets the connection if it IS closed.
         */
        public static void resetConnectionIfClosed() throws SQLException
        {
            // A missing data source or connection counts as not closed, so nothing is reset.
            if (isClosed())
            {
                resetConnection();
            }
        }

        /**
         * If a connection is a proxy, get an underlying connection... otherwise the input is returned.
         */
        public static Connection getUnderlyingConnection(Connection conn)
        {
            if (conn instanceof ConnectionProxy)
            {
                return ((ConnectionProxy) conn).getTargetConnection();
            }
            else
            {
                return conn;
            }
        }

        /**
         * Sets session variables on the current connection
         */
        public static void setConnectionSessionVariables(Map<String, String> connectionSessionVariables)
        {
            try
            {
                // A null map does nothing. An empty map still fetches the connection and opens a
                // statement, but runs nothing.
                if (connectionSessionVariables == null)
                {
                    return;
                }

                Connection connection = getCurrentConnection();

                if (connection == null)
                {
                    warnAboutConnectionNotFound();
                    return;
                }

                // One statement runs every variable and is closed afterwards. A failing SET is
                // rethrown unchecked and skips the remaining entries. Example: name a"b and value
                // it's give set session "a""b" = 'it''s';
                try (Statement statement = connection.createStatement())
                {
                connectionSessionVariables
                        .forEach((variableName, variableValue) ->
                        {
                            try
                            {
                                // escape the quote characters of the identifier and the literal
                                statement.execute(String.format("set session \"%s\" = '%s';",
                                        String.valueOf(variableName).replace("\"", "\"\""),
                                        String.valueOf(variableValue).replace("'", "''")));
                            }
                            catch (SQLException e)
                            {
                                throw new RuntimeException(e);
                            }
                        });
                }
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * Class to contain ping logic for the default DB connection
     */
    public static class DefaultConnectionPinger implements InfraResourcePinger
    {
        @Override
        public String getName()
        {
            return "default-db-connection";
        }

        @Override
        public Config ping()
        {
            // Starts empty and stays empty when the application has no database.
            Config connectionStatus = ConfigFactory.parseString("{}");

            if (ProxyConfigurationManager.hasDb())
            {
                // The ping builds its own data source through the provider, apart from the one
                // request code uses, and destroys it at the end.
                PgDataSourceProvider pgDataSourceProvider = GuiceInjectorFactory.getInjector().getInstance(PgDataSourceProvider.class);
                AbstractDataSource dataSource = pgDataSourceProvider.get();

                Connection c;
                Statement statement = null;

                try
                {
                    c = dataSource.getConnection();
                    statement = c.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT true as can_execute_statement;");

                    // Stays false if the query returns no rows. With several rows the last one
                    // wins.
                    Boolean canExecuteStatement = false;

                    while (rs.next())
                    {
                        canExecuteStatement = rs.getBoolean("can_execute_statement");
                    }

                    connectionStatus = connectionStatus
                            .withValue("db-connection-status-from-proxy", ConfigValueFactory.fromAnyRef("The connection could be opened"));
                    connectionStatus = connectionStatus
                            .withValue("db-statement-execution-from-proxy",
                                    ConfigValueFactory.fromAnyRef("The statement could be executed? " + canExecuteStatement));
                }
                catch (SQLException e)
                {
                    logger.error("The connection could not be opened in is-alive", e);
                    // On failure only the connection-status key is written. The
                    // statement-execution key is absent unless closing the statement also fails.
                    connectionStatus = connectionStatus
                            .withValue("db-connection-status-from-proxy",
                                    ConfigValueFactory.fromAnyRef("An error while trying to open a db connection or executing a statement"));
                }
                finally
                {
                    // The connection is not closed here. Destroying the data source below closes
                    // it. The cast holds because get() returns only a SingleConnectionDataSource
                    // or throws.
                    if (statement != null)
                    {
                        try
                        {
                            statement.close();
                        }
                        catch (SQLException e)
                        {
                            logger.error("The statement could not be closed in is-alive", e);

                            connectionStatus = connectionStatus
                                    .withValue("db-statement-execution-from-proxy",
                                            ConfigValueFactory.fromAnyRef("An error occurred while trying to close a statement"));
                        }
                    }

                    // the data source was made for this ping alone: close its connection
                    ((SingleConnectionDataSource) dataSource).destroy();
                }
            }

            return connectionStatus;
        }
    }

}
