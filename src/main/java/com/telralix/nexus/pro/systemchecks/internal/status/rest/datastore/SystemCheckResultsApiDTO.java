/*
 * Node id paired with that node's check results, returned as endpoint JSON.
 */
package com.telralix.nexus.pro.systemchecks.internal.status.rest.datastore;

import java.util.Map;

public record SystemCheckResultsApiDTO(String nodeId, Map<String, Object> systemCheckResults)
{
}
