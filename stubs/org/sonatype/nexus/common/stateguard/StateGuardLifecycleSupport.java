// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.common.stateguard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StateGuardLifecycleSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  public void start() throws Exception {
    doStart();
  }

  protected abstract void doStart() throws Exception;
}
