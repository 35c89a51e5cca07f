/*
 * Wraps one HBase connection and hands out index services whose clients work on the inverted index
 * table of an entity table. A client is either built per call or, when requested, cached per
 * entity table in a concurrent map so repeated lookups share it. clearCache drops cached clients.
 * For a single table it also clears HBase region locations for both the entity and index tables.
 * close empties the cache before closing the connection.
 */
package org.allenex.client;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.security.User;
import org.allenex.common.LemonUtils;
import org.allenex.ipc.LemonClient;

public class LemonConnection implements Connection {

    private static final Log LOG = LogFactory.getLog(LemonConnection.class);

    private org.apache.hadoop.hbase.client.Connection connection;

    /**
     * Cached clients keyed by the entity table, not by the derived index table name.
     */
    private ConcurrentHashMap<TableName, LemonClient> lemonClients;

    LemonConnection(Configuration conf, ExecutorService pool, User user) throws IOException {
        connection = org.apache.hadoop.hbase.client.ConnectionFactory.createConnection(conf, pool, user);
        lemonClients = new ConcurrentHashMap<>();
    }

    @Override
    public IndexService getIndex(TableName entityTable) {
        // Builds a new client on every call; nothing goes into the cache.
        return new IndexTable(entityTable,
                new LemonClient(LemonUtils.getInvertedIndexTableName(entityTable), connection));
    }

    @Override
    public IndexService getIndex(TableName entityTable, boolean cachingClient) {
        if (cachingClient) {
            // Two threads may both miss and create a client. putIfAbsent keeps the first, and both
            // return that same one.
            LemonClient client = lemonClients.get(entityTable);
            if (client == null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Creating and caching lemon client for " + entityTable);
                }
                client = new LemonClient(LemonUtils.getInvertedIndexTableName(entityTable), connection);
                LemonClient cached = lemonClients.putIfAbsent(entityTable, client);
                if (cached != null) {
                    client = cached;
                }
            }
            // Each call returns a new IndexTable, but all of them for the same entity table share
            // the cached client.
            return new IndexTable(entityTable, client);
        } else {
            return getIndex(entityTable);
        }
    }

    @Override
    public org.apache.hadoop.hbase.client.Connection getHConnection() {
        return connection;
    }

    @Override
    public void clearCache() {
        lemonClients.clear();
    }

    @Override
    public void clearCache(TableName entityTable) {
        // Returns early on null, which ConcurrentHashMap.remove would reject with a
        // NullPointerException.
        if (entityTable == null) {
            return;
        }
        // Region caches can only be cleared through a ClusterConnection; with any other connection
        // type only the cached client is dropped.
        if (connection instanceof ClusterConnection) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Clear region cache of entity table " + entityTable);
            }
            ClusterConnection cc = (ClusterConnection) connection;
            cc.clearRegionCache(entityTable);
            cc.clearRegionCache(LemonUtils.getInvertedIndexTableName(entityTable));
        }
        lemonClients.remove(entityTable);
    }

    @Override
    public void close() throws IOException {
        // The client cache is emptied even when there is no connection to close.
        lemonClients.clear();
        if (connection == null) {
            return;
        }
        connection.close();
    }

    int getCachedClients() {
        return lemonClients.size();
    }
}
