/*
 * Checks at startup that the node heartbeats recorded in the datastore agree with how this node is
 * deployed; it is active only when the datastore feature flag is set and runs in the upgrade
 * lifecycle phase. The inherited doStart asks NodeAccess whether the node is clustered and calls
 * the matching check. Both checks read active heartbeats through getValidRecentHeartBeats. The
 * standalone check fails when another node id appears, and the clustered check fails when any
 * heartbeat reports it was not clustered.
 */
package com.telralix.nexus.pro.systemchecks.deployment.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import com.telralix.nexus.pro.systemchecks.heartbeat.upgrade.NodeHeartbeatDatabaseMigrationStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;

import org.flywaydb.core.api.MigrationInfo;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.UPGRADE;

@FeatureFlag(name = "nexus.datastore.enabled")
@Named
@ManagedLifecycle(phase = UPGRADE)
@Priority(Integer.MAX_VALUE)
public class DeploymentValidatorImpl
    extends DeploymentValidator
{
  private final ObjectMapper mapper;

  private final MigrationsProvider flywayMigrationsProvider;

  @Inject
  public DeploymentValidatorImpl(
      final NodeHeartbeatStore nodeHeartbeatStore,
      final ApplicationVersion applicationVersion,
      final NodeAccess nodeAccess,
      final @Named("repository-configuration") ObjectMapper mapper,
      final MigrationsProvider flywayMigrationsProvider)
  {
    super(nodeHeartbeatStore, applicationVersion, nodeAccess);
    this.mapper = checkNotNull(mapper);
    this.flywayMigrationsProvider = checkNotNull(flywayMigrationsProvider);
  }

  @Override
  void validateStandaloneDeployment() {
    // Keeps heartbeats whose stored nodeId differs from this node's id; for local id "a" with
    // heartbeats from "a" and "b", the list becomes ["b"] and checkState throws
    // IllegalStateException.
    List<NodeHeartbeat> otherNodeHeartbeats = getValidRecentHeartBeats().stream()
        .filter(hb -> !hb.nodeInfo().get("nodeId")
            .equals(nodeAccess.getId()))
        .collect(Collectors.toList());

    checkState(otherNodeHeartbeats.isEmpty(),
        "unable to perform standalone deployment, recent heartbeats found from different nodes");
  }

  @Override
  void validateClusteredDeployment() {
    // Returns without validating when Flyway has no applied migration named after
    // NodeHeartbeatDatabaseMigrationStep, so startup continues with no clustered check at all.
    if(!requiredMigrationApplied()) {
      log.debug("Cluster deployment validation does not meet required checks");
      return;
    }

    log.debug("Cluster deployment validation started");

    //This is a version agnostic validation, where we only care about the nodes that are not currently clustered

    List<NodeHeartbeat> recentHeartbeatData = getValidRecentHeartBeats();

    // Casts each heartbeat's "clustered" entry to boolean and keeps only the ids of entries marked
    // false; a node with several such heartbeats appears once in the set.
    Set<String> nonClusteredNodes = recentHeartbeatData.stream()
        .filter(hb -> !((boolean) hb.nodeInfo().get("clustered")))
        .map(hb -> (String) hb.nodeInfo().get("nodeId"))
        .collect(Collectors.toSet());

    if (!nonClusteredNodes.isEmpty()) {
      buildAndThrowError(nonClusteredNodes);
    }
  }

  private List<NodeHeartbeat> getValidRecentHeartBeats() {
    // Drops heartbeats with empty info or no "nodeId" key, so both callers can read nodeId from
    // every remaining entry.
    return getRecentHeartbeats().stream()
        .filter(heartbeat -> !heartbeat.nodeInfo().isEmpty() && heartbeat.nodeInfo().containsKey("nodeId"))
        .collect(Collectors.toList());
  }

  /**
   * For nodes {"b"} the message ends with a newline followed by non clustered nodes : ["b"]. If
   * JSON writing throws, the error is only logged and no exception reaches the caller.
   */
  private void buildAndThrowError(final Set<String> nonClusteredNodes) {
    try {
      List<String> inconsistencies = new ArrayList<>();
      if (!nonClusteredNodes.isEmpty()) {
        inconsistencies.add(String.format("non clustered nodes : %s", mapper.writeValueAsString(nonClusteredNodes)));
      }
      StringBuilder errors = new StringBuilder();
      inconsistencies.forEach(i -> errors.append("\n").append(i));
      String errorMessage = String.format(
          "unable to perform clustered deployment for node %s , found inconsistencies : %s ",
          nodeAccess.getId(), errors);
      log.error(errorMessage);
      throw new IllegalStateException(errorMessage);
    }
    catch (JsonProcessingException exception) {
      log.error("unexpected exception:", exception);
    }
  }

  /**
   * Matches each applied migration's description against the simple class name, not against its
   * version or script.
   */
  private boolean requiredMigrationApplied() {
    return flywayMigrationsProvider.appliedMigrations()
        .map(MigrationInfo::getDescription)
        .anyMatch(m -> m.equals(NodeHeartbeatDatabaseMigrationStep.class.getSimpleName()));
  }
}
