package org.allenex.client;

import java.io.Closeable;

import org.apache.hadoop.hbase.TableName;

/**
 * Hands out an IndexService per table on top of an HBase connection that getHConnection() exposes.
 */
public interface Connection extends Closeable {

  IndexService getIndex(TableName tableName);

  /**
   * Same as the one-argument form, with flushing behaviour chosen by autoFlush.
   */
  IndexService getIndex(TableName tableName, boolean autoFlush);

  org.apache.hadoop.hbase.client.Connection getHConnection();

  /**
   * Clear all tables' meta data and region locations in cache.
   */
  void clearCache();

  /**
   * Clear the specific table's caching.
   *
   * @param table The table name
   */
  void clearCache(TableName table);
}
