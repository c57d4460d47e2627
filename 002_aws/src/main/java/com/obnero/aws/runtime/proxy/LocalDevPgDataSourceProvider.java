package com.obnero.aws.runtime.proxy;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The data source provider for local development: each request thread gets a data source of its own,
 * made as {@link PgDataSourceProvider} makes it, and destroyed after the response.
 */
public class LocalDevPgDataSourceProvider implements Provider<AbstractDataSource> {

  private static final ThreadLocal<AbstractDataSource> CURRENT_DATA_SOURCE = new ThreadLocal<>();

  private final PgDataSourceProvider pgDataSourceProvider;

  @Inject
  public LocalDevPgDataSourceProvider(PgDataSourceProvider pgDataSourceProvider) {
    this.pgDataSourceProvider = pgDataSourceProvider;
  }

  @Override
  public AbstractDataSource get() {
    AbstractDataSource dataSource = CURRENT_DATA_SOURCE.get();
    if (dataSource == null) {
      dataSource = pgDataSourceProvider.get();
      CURRENT_DATA_SOURCE.set(dataSource);
    }
    return dataSource;
  }

  /**
   * Closes the connection of this thread's data source and forgets it
   */
  public static void destroyCurrentDataSource() {
    AbstractDataSource dataSource = CURRENT_DATA_SOURCE.get();
    CURRENT_DATA_SOURCE.remove();
    if (dataSource instanceof SingleConnectionDataSource) {
      ((SingleConnectionDataSource) dataSource).destroy();
    }
  }
}
