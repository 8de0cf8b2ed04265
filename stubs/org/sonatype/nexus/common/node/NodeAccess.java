// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.common.node;

public interface NodeAccess
{
  String getId();

  boolean isClustered();
}
