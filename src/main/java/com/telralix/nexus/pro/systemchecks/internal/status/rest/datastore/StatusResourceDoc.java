/*
 * Describes, through Swagger annotations, a status REST resource with two operations: one returns
 * system check results for a single node chosen by id, the other returns a list of results across
 * the cluster.
 */
package com.telralix.nexus.pro.systemchecks.internal.status.rest.datastore;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;

@Api("Status")
public interface StatusResourceDoc
{
  @ApiOperation("Health check endpoint that returns the results of the system status checks of specified Node")
  @ApiResponses({
      // A 404 is documented for a node with no status information, and @NotNull marks the node id
      // as required for bean validation.
      @ApiResponse(code = 404, message = "System status information not found"),
      @ApiResponse(code = 200, message = "The system status check results")
  })
  @GET
  SystemCheckResultsApiDTO getNodeSystemStatusChecks(
      @NotNull
      @ApiParam("Node Id")
      String nodeId);

  @ApiOperation("Health check endpoint that returns the results of the system status checks")
  @ApiResponses({
      // Only a 403 is documented here, for callers without permission to read the checks.
      @ApiResponse(code = 403, message = "Insufficient permissions to retrieve system status checks")
  })
  List<SystemCheckResultsApiDTO> getClusterSystemStatusChecks();
}
