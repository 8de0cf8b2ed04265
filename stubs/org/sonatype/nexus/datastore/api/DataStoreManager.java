// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.datastore.api;

import java.util.Optional;

public interface DataStoreManager
{
  Optional<DataStore> get(String name);
}
