package org.allenex.common;

import org.apache.hadoop.hbase.HConstants;

/**
 * Names shared by the client and the index service.
 */
public class LemonConstants {

    /**
     * The only family of an inverted index table.
     */
    public static final byte[] INDEX_FAMILY = Bytes.toBytes("i");

    /**
     * Ends the row of every entity table query request and starts its hint qualifier.
     */
    public static final byte[] LEMON_HINT = Bytes.toBytes("!LMN!");

    /**
     * The family of the cells that answer entity table requests.
     */
    public static final byte[] LEMON_REQUEST_FAMILY = Bytes.toBytes("!lemon");
    public static final byte[] RESPONSE_QUALIFIER_QUERY = Bytes.toBytes("query");
    public static final byte[] RESPONSE_QUALIFIER_GETSTARTKEYS = Bytes.toBytes("startkeys");

    /**
     * The row of the request for a table's region start keys.
     */
    public static final byte[] GETSTARTKEYS = Bytes.toBytes("!GETSTARTKEYS!");

    /**
     * Asked for in the hint family when that whole family is to be returned.
     */
    public static final byte[] WHOLE_FAMILY_RETURN = Bytes.toBytes("!WHOLE!");

    /**
     * Stands for the empty start key of a table's first region; it sorts before every other start
     * key.
     */
    public static final byte[] FIRST_SHARD_PREFIX = new byte[] {0};

    public static final byte[] EMPTY = HConstants.EMPTY_BYTE_ARRAY;
}
