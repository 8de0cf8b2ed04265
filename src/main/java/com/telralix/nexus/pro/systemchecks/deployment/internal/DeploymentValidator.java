package com.telralix.nexus.pro.systemchecks.deployment.internal;

import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;

import java.util.List;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;

/**
 * Checks at startup that recently recorded node heartbeats agree with this node's deployment mode.
 * A subclass signals a mismatch by throwing from one of the two validate methods, and the
 * exception propagates out of start.
 */
public abstract class DeploymentValidator extends StateGuardLifecycleSupport {

  protected final NodeHeartbeatStore nodeHeartbeatStore;

  protected final ApplicationVersion applicationVersion;

  protected final NodeAccess nodeAccess;

  public DeploymentValidator(
      final NodeHeartbeatStore nodeHeartbeatStore,
      final ApplicationVersion applicationVersion,
      final NodeAccess nodeAccess)
  {
    this.nodeHeartbeatStore = nodeHeartbeatStore;
    this.applicationVersion = applicationVersion;
    this.nodeAccess = nodeAccess;
  }

  /**
   * Returns what the store reports as active, unfiltered; incomplete entries are left for
   * subclasses to drop.
   */
  protected List<NodeHeartbeat> getRecentHeartbeats() {
    return nodeHeartbeatStore.getActiveNodes();
  }

  protected String getRunningVersion() {
    return applicationVersion.getVersion();
  }

  @Override
  protected void doStart() throws Exception {
    // Exactly one check runs per start, chosen by this node's own clustered setting, not by what
    // the heartbeats say.
    if (nodeAccess.isClustered()) {
      validateClusteredDeployment();
    }
    else {
      validateStandaloneDeployment();
    }
  }

  /**
   * Determines based of the Node DataStore about recently running nodes.
   * If there are any active nodes in DataStore other than local node the api will throw an
   * IllegalStateException because the deployment mode is standalone but nexus was running in another mode.
   */
  abstract void validateStandaloneDeployment();

  /**
   * Performs validation based on information contained by the DataStore {@link NodeHeartbeat}.
   * If the validations fail an IllegalStateException then the nexus startup will be terminated. Any error will be
   * printed in the logs to help identify the problem.
   */
  abstract void validateClusteredDeployment();
}
