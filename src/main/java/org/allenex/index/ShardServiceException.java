package org.allenex.index;

import org.apache.hadoop.hbase.DoNotRetryIOException;

/**
 * Raised by the index service when a shard cannot take a request, as when the client grouped
 * index records by a stale region cache. The client clears its cache and sends them again, so
 * HBase's own client must not retry it. HBase rebuilds it on the client through the String
 * constructor.
 */
public class ShardServiceException extends DoNotRetryIOException {

    public ShardServiceException(String message) {
        super(message);
    }
}
