// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.node.datastore;

import java.util.Map;

public record NodeHeartbeat(Map<String, Object> nodeInfo, Map<String, Object> systemCheckResults)
{
}
