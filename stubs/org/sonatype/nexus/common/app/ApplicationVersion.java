// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.common.app;

public interface ApplicationVersion
{
  String getVersion();
}
