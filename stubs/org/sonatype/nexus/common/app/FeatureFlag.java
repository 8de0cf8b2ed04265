// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.common.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FeatureFlag
{
  String name();
}
