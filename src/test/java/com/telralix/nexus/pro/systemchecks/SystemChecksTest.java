/*
 * Tests the plug-in against a fresh in-memory H2 database per test instance. Rows go straight into
 * node_heartbeat, then ExampleHost.start runs the deployment check followed by the Flyway
 * migration, or StatusResource reads them through the store.
 */
package com.telralix.nexus.pro.systemchecks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.pro.systemchecks.deployment.internal.MigrationsProvider;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import com.telralix.nexus.pro.systemchecks.internal.status.rest.datastore.StatusResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.NotFoundException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

import static example.ExampleHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SystemChecksTest
{
  private final JdbcDataSource dataSource = new JdbcDataSource();

  private NodeHeartbeatStore nodeHeartbeatStore;

  /**
   * The random name isolates each test's database, and DB_CLOSE_DELAY=-1 keeps it alive between
   * connections, so rows written here remain when start opens its own data source on this url.
   */
  private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

  @Before
  public void createStore() throws Exception {
    dataSource.setURL(url);
    nodeHeartbeatStore = new NodeHeartbeatStore(name -> Optional.of(() -> dataSource));
  }

  private void execute(final String sql, final Object... values) throws Exception {
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      statement.execute();
    }
  }

  /**
   * heartbeat_time is set minutesAgo minutes before now, which is how tests make a heartbeat
   * recent or stale.
   */
  private void record(final String nodeInfo, final String results, final int minutesAgo) throws Exception {
    execute("INSERT INTO node_heartbeat (heartbeat_time, node_info, system_check_results) VALUES (?, ?, ?)",
        OffsetDateTime.now().minusMinutes(minutesAgo), nodeInfo, results);
  }

  @Test
  public void standaloneStartFailsOnlyOnRecentHeartbeatOfAnotherNode() throws Exception {
    record("{\"nodeId\":\"a\"}", "{}", 0);
    record("{\"nodeId\":\"b\"}", "{}", 10);
    record("{\"clustered\":false}", "{}", 0);
    // Passes with this node's own heartbeat, a 10-minute-old heartbeat of b and a row without
    // nodeId; a fresh b heartbeat then makes the same start fail.
    start(url, "a", false);

    record("{\"nodeId\":\"b\"}", "{}", 0);
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> start(url, "a", false));
    assertTrue(e.getMessage().startsWith("unable to perform standalone deployment"));
  }

  @Test
  public void clusteredStartIsCheckedOnceTheMigrationStepIsApplied() throws Exception {
    record("{\"nodeId\":\"a\",\"clustered\":true}", "{}", 0);
    record("{\"nodeId\":\"b\"}", "{}", 0);
    record("{\"nodeId\":\"c\",\"clustered\":false}", "{}", 0);
    record("{\"nodeId\":\"c\",\"clustered\":false}", "{}", 1);
    // Passes though b lacks the key and c is not clustered, since the step has not run yet; this
    // start applies it, adding "clustered":false to b.
    start(url, "a", true);

    String message = assertThrows(IllegalStateException.class, () -> start(url, "a", true)).getMessage();
    // Takes the text from the first '[' to the last ']' and compares it as a set, so order and c's
    // repeated rows are ignored.
    String nodes = message.substring(message.indexOf('['), message.lastIndexOf(']') + 1);
    assertEquals(Set.of("b", "c"), new ObjectMapper().readValue(nodes, Set.class));

    // Leaves only a's row, since the pattern matches JSON written without spaces, as here and by
    // the migration's ObjectMapper.
    execute("DELETE FROM node_heartbeat WHERE node_info NOT LIKE ?", "%\"clustered\":true%");
    start(url, "a", true);
  }

  @Test
  public void missingNexusDataStoreFails() {
    assertThrows(IllegalStateException.class, () -> new MigrationsProvider(name -> Optional.empty()));
  }

  @Test
  public void statusEndpointsReturnNewestResultsOfActiveNodes() throws Exception {
    record("{\"nodeId\":\"a\"}", "{\"disk\":\"low\"}", 2);
    record("{\"nodeId\":\"a\"}", "{\"disk\":\"ok\"}", 0);
    record("{\"nodeId\":\"b\"}", "{}", 1);
    StatusResource statusResource = new StatusResource(nodeHeartbeatStore);

    // a's 0-minute heartbeat must win over its 2-minute one; c has none, and the cluster list
    // holds one entry per node.
    assertEquals(Map.of("disk", "ok"), statusResource.getNodeSystemStatusChecks("a").systemCheckResults());
    assertThrows(NotFoundException.class, () -> statusResource.getNodeSystemStatusChecks("c"));
    assertEquals(2, statusResource.getClusterSystemStatusChecks().size());
  }
}
