// Stand-in for the host's API: only what this plug-in calls.
package org.sonatype.nexus.datastore.api;

import javax.sql.DataSource;

public interface DataStore
{
  DataSource getDataSource();
}
