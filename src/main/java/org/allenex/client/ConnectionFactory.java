/*
 * Builds client connections. Each overload fills its missing arguments with null and delegates to
 * the three-argument form, and the no-argument form loads settings with
 * HBaseConfiguration.create().
 */
package org.allenex.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.UserProvider;

public class ConnectionFactory {

  public static Connection createConnection() throws IOException {
    return createConnection(HBaseConfiguration.create(), null, null);
  }

  public static Connection createConnection(Configuration conf) throws IOException {
    return createConnection(conf, null, null);
  }

  public static Connection createConnection(Configuration conf, ExecutorService pool)
      throws IOException {
    return createConnection(conf, pool, null);
  }

  public static Connection createConnection(Configuration conf, User user)
      throws IOException {
    return createConnection(conf, null, user);
  }

  public static Connection createConnection(Configuration conf, ExecutorService pool, User user) throws IOException {
    // A null user is replaced by the current user from a UserProvider built from conf; a null pool
    // is passed to LemonConnection unchanged.
    User currUser = user;
    if (currUser == null) {
      UserProvider provider = UserProvider.instantiate(conf);
      currUser = provider.getCurrent();
    }

    return new LemonConnection(conf, pool, currUser);
  }
}
