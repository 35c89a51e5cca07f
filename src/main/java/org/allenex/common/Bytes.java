package org.allenex.common;

/**
 * HBase's byte utilities, plus the prefix test the request wrappers use.
 */
public class Bytes extends org.apache.hadoop.hbase.util.Bytes {

    /**
     * True when bytes starts with prefix.
     */
    public static boolean prefixOf(byte[] bytes, byte[] prefix) {
        return startsWith(bytes, prefix);
    }
}
