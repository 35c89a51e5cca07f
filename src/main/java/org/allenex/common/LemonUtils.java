package org.allenex.common;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;

public class LemonUtils {

    /**
     * The inverted index table of an entity table lives in the same namespace.
     */
    public static TableName getInvertedIndexTableName(TableName entityTable) {
        return TableName.valueOf(entityTable.getNamespaceAsString(),
                entityTable.getQualifierAsString() + "_lemon_index");
    }

    /**
     * The start key names its shard, with FIRST_SHARD_PREFIX for the first region's empty key.
     */
    public static byte[] getShardKey(byte[] regionStartKey) {
        if (regionStartKey == null || regionStartKey.length == 0) {
            return LemonConstants.FIRST_SHARD_PREFIX;
        }
        return regionStartKey;
    }

    public static boolean matchingFamily(Cell cell, byte[] family) {
        return CellUtil.matchingFamily(cell, family);
    }

    public static boolean matchingQualifier(Cell cell, byte[] qualifier) {
        return CellUtil.matchingQualifier(cell, qualifier);
    }
}
