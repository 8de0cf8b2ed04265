/*
 * JAX-RS resource that serves, as JSON, the system check results carried in the heartbeats of
 * active nodes. The per-node endpoint searches the cluster list, so both endpoints share the same
 * filtering and one-entry-per-node rule.
 */
package com.telralix.nexus.pro.systemchecks.internal.status.rest.datastore;

import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path("/v1/status/check")
@Produces(MediaType.APPLICATION_JSON)
public class StatusResource
    implements StatusResourceDoc
{
  private final NodeHeartbeatStore nodeHeartbeatStore;

  @Inject
  public StatusResource(final NodeHeartbeatStore nodeHeartbeatStore) {
    this.nodeHeartbeatStore = checkNotNull(nodeHeartbeatStore);
  }

  @GET
  @Path("{nodeId}")
  @Override
  public SystemCheckResultsApiDTO getNodeSystemStatusChecks(@PathParam("nodeId") final String nodeId) {
    // An id with no heartbeat, or whose heartbeats all lack a nodeId, gives a 404 through
    // NotFoundException.
    return getClusterSystemStatusChecks().stream()
        .filter(results -> results.nodeId().equals(nodeId))
        .findFirst()
        .orElseThrow(() -> new NotFoundException("System status information not found"));
  }

  /**
   * The store lists heartbeats newest first, so the first one of each node holds its latest results.
   */
  @GET
  @Override
  public List<SystemCheckResultsApiDTO> getClusterSystemStatusChecks() {
    // Heartbeats without nodeId are dropped. The LinkedHashMap keeps first-seen order, and the
    // merge keeps the entry already there, so with node a at 0 and 2 minutes ago only the 0-minute
    // results stay. Copying the values gives a list with one entry per node.
    return new ArrayList<>(nodeHeartbeatStore.getActiveNodes().stream()
        .filter(heartbeat -> heartbeat.nodeInfo().containsKey("nodeId"))
        .map(heartbeat -> new SystemCheckResultsApiDTO((String) heartbeat.nodeInfo().get("nodeId"),
            heartbeat.systemCheckResults()))
        .collect(Collectors.toMap(SystemCheckResultsApiDTO::nodeId, results -> results,
            (newest, older) -> newest, LinkedHashMap::new))
        .values());
  }
}
