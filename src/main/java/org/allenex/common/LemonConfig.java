/*
 * Holds the configuration key names for lemon settings together with their defaults. They cover
 * the batch-index retry count and interval, caching of index-table writes and reads, client region
 * location reload, the prefix-query field and query tracing dumps.
 */
package org.allenex.common;

/**
 * lemon配置
 *
 */
public class LemonConfig {

    //批量索引出错情况下的重试次数
    public static final String BATCHINDEX_RETRY_TIMES = "lemon.batchIndex.retry.times";
    public static final int BATCHINDEX_RETRY_TIMES_DEFAULT = 10;

    public static final String BATCHINDEX_RETRY_INTERVAL = "lemon.batchIndex.retry.interval";
    public static final int BATCHINDEX_RETRY_INTERVAL_DEFAULT = 300;

    public static final String CACHE_INDEX_TABLE_WRITE = "lemon.cache.indextable.write";
    public static final boolean DEFAULT_CACHE_INDEX_TABLE_WRITE = true;

    public static final String CACHE_INDEX_TABLE_READ = "lemon.cache.indextable.read";
    public static final boolean DEFAULT_CACHE_INDEX_TABLE_READ = false;
    
    public static final String CLIENT_REGION_LOCATION_RELOAD = "lemon.client.regionloaction.reload";
    public static final boolean DEFAULT_CLIENT_REGION_LOCATION_RELOAD = false;
    
    /**
     * This key has no default constant, unlike the other keys here.
     */
    public static final String CBC_PREFIX_QUERY_FIELD = "lemon.cbc.prefixquery.field";
    
    public static final String QUERY_DUMP_TRACING = "lemon.query.tracing.dump";
    public static final boolean DEFAULT_QUERY_DUMP_TRACING = false;
}
