// Example host: does the host's part of a start for this plug-in, and no more.
// Arguments: JDBC URL of the "nexus" H2 database, this node's id, clustered true|false, HTTP port.
package example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.pro.systemchecks.deployment.internal.DeploymentValidatorImpl;
import com.telralix.nexus.pro.systemchecks.deployment.internal.MigrationsProvider;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import com.telralix.nexus.pro.systemchecks.heartbeat.upgrade.NodeHeartbeatDatabaseMigrationStep;
import com.telralix.nexus.pro.systemchecks.internal.status.rest.datastore.StatusResource;

import java.net.URI;
import java.util.Optional;

import org.flywaydb.core.Flyway;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.h2.jdbcx.JdbcDataSource;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataStore;
import org.sonatype.nexus.datastore.api.DataStoreManager;

public class ExampleHost
{
  public static void main(final String[] args) throws Exception {
    try {
      NodeHeartbeatStore nodeHeartbeatStore = start(args[0], args[1], Boolean.parseBoolean(args[2]));
      JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + args[3] + "/"),
          new ResourceConfig().register(new StatusResource(nodeHeartbeatStore)));
      System.out.println("Started, serving on port " + args[3]);
    }
    catch (IllegalStateException e) {
      System.err.println("Startup terminated: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Runs the deployment checks as the host's UPGRADE phase does, then the host's upgrade, which
   * applies the heartbeat migration step over the existing schema.
   */
  public static NodeHeartbeatStore start(final String url, final String nodeId, final boolean clustered)
      throws Exception
  {
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL(url);
    DataStoreManager dataStoreManager =
        name -> Optional.<DataStore>of(() -> dataSource).filter(store -> "nexus".equals(name));
    NodeAccess nodeAccess = new NodeAccess()
    {
      @Override
      public String getId() {
        return nodeId;
      }

      @Override
      public boolean isClustered() {
        return clustered;
      }
    };
    NodeHeartbeatStore nodeHeartbeatStore = new NodeHeartbeatStore(dataStoreManager);
    new DeploymentValidatorImpl(nodeHeartbeatStore, () -> "example", nodeAccess, new ObjectMapper(),
        new MigrationsProvider(dataStoreManager)).start();
    Flyway.configure().dataSource(dataSource).javaMigrations(new NodeHeartbeatDatabaseMigrationStep())
        .baselineOnMigrate(true).baselineVersion("1").load().migrate();
    return nodeHeartbeatStore;
  }
}
