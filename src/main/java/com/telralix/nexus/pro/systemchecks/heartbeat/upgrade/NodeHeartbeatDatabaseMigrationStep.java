/*
 * Flyway Java migration, run as version 2 on the connection and transaction Flyway supplies. It
 * parses each node_heartbeat row's node_info JSON into a map and writes back, by id, only the rows
 * it changed.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.migration.Context;
import org.flywaydb.core.api.migration.JavaMigration;

import static com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore.JSON_MAP;

/**
 * Gives every stored heartbeat without a "clustered" entry the value false, so that the clustered
 * deployment check can read it. Its description is its simple class name, which that check looks for.
 */
public class NodeHeartbeatDatabaseMigrationStep
    implements JavaMigration
{
  @Override
  public MigrationVersion getVersion() {
    return MigrationVersion.fromVersion("2");
  }

  @Override
  public String getDescription() {
    return getClass().getSimpleName();
  }

  @Override
  public Integer getChecksum() {
    return null;
  }

  @Override
  public boolean canExecuteInTransaction() {
    // Runs inside Flyway's transaction, so if any row fails to parse or update, the updates
    // already made are rolled back with it.
    return true;
  }

  @Override
  public void migrate(final Context context) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    Connection connection = context.getConnection();
    try (ResultSet rows = connection.createStatement().executeQuery("SELECT id, node_info FROM node_heartbeat");
         PreparedStatement update = connection.prepareStatement(
             "UPDATE node_heartbeat SET node_info = ? WHERE id = ?")) {
      while (rows.next()) {
        Map<String, Object> nodeInfo = mapper.readValue(rows.getString(2), JSON_MAP);
        // putIfAbsent returns null only when the key was absent or mapped to null; e.g.
        // {"nodeId":"b"} becomes {"nodeId":"b","clustered":false} and is written, while
        // {"clustered":true} is left as it is.
        if (nodeInfo.putIfAbsent("clustered", false) == null) {
          update.setString(1, mapper.writeValueAsString(nodeInfo));
          update.setLong(2, rows.getLong(1));
          update.executeUpdate();
        }
      }
    }
  }
}
