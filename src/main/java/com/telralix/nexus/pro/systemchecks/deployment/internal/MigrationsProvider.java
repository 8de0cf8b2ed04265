/*
 * Lists the Flyway migrations already applied to the datastore named "nexus". The constructor
 * fails with IllegalStateException when that store is absent, and otherwise builds one Flyway
 * instance on its DataSource. Each call to appliedMigrations asks Flyway for fresh migration info.
 */
package com.telralix.nexus.pro.systemchecks.deployment.internal;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.sonatype.nexus.datastore.api.DataStoreManager;

@Named
@Singleton
public class MigrationsProvider
{
  private final DataSource dataSource;

  private final Flyway flyway;

  @Inject
  public MigrationsProvider(final DataStoreManager dataStoreManager) {
    this.dataSource = dataStoreManager.get("nexus")
        .orElseThrow(() -> new IllegalStateException("Missing DataStore named: nexus"))
        .getDataSource();
    this.flyway = Flyway.configure().dataSource(dataSource).load();
  }

  public Stream<MigrationInfo> appliedMigrations() {
    return Arrays.stream(flyway.info().applied());
  }
}
