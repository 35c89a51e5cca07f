package org.allenex.shard;

import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.util.Bytes;

public class ShardUtils {

    /**
     * The id of the shard a region of the inverted index table holds; the client and the index
     * service derive it alike from the region name.
     */
    public static int generateShardId(RegionInfo region) {
        return Bytes.hashCode(region.getRegionName());
    }
}
