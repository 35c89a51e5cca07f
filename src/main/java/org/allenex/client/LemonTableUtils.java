/*
 * Static helpers that read, for a table given by connection and name, the region start keys and
 * delegate family that the four-argument LemonTable constructor accepts. Each helper opens and
 * closes its own Table and, on IOException, logs and returns null.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.LemonRequestWrapper;

public class LemonTableUtils {
    private static final Log LOG = LogFactory.getLog(LemonTableUtils.class);

    /**
     * Returns null both when the request fails and when the response holds no readable keys.
     */
    public static List<byte[]> getTableStartKeys(Connection conn, TableName tableName) {
        Get get = LemonRequestWrapper.wrapGetStartKeysRequest();
        try (Table table = conn.getTable(tableName)) {
            Result result = table.get(get);
            List<byte[]> keys = LemonRequestWrapper.readStartKeys(result);
            if (keys == null) {
                LOG.warn("Could not read any valid startKeys");
            }
            return keys;
        } catch (IOException e) {
            LOG.warn("Get region startKeys failed due to ", e);
            return null;
        }
    }

    public static byte[] getDelegateFamily(Connection conn, TableName tableName) {
        try(Table table = conn.getTable(tableName)) {
            HTableDescriptor desc = table.getTableDescriptor();
            Preconditions.checkNotNull(desc);
            // The first family key is used. A table with no families throws
            // NoSuchElementException, which is not caught here.
            return desc.getFamiliesKeys().iterator().next();
        } catch (IOException e) {
            LOG.warn("Get delegate family failed due to ", e);
            return null;
        }
    }
}
