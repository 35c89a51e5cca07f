/*
 * Turns an index query, a request id and an optional start shard into a serialized QueryRequest
 * and carries it as the EQUAL comparison value of an HBase SingleColumnValueFilter on INDEX_FAMILY
 * under the QUERY_HINT qualifier. Callers use builder(), set the fields, then call build(). The
 * hint qualifier is what sets this payload apart from the list-keys and paging filters, which use
 * the same family.
 */
package org.allenex.filter;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.allenex.client.IndexQuery;
import org.allenex.common.LemonConstants;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;

/**
 * Carries an encoded query request as the comparison value of the filter.
 */
public class IndexQueryFilter extends SingleColumnValueFilter {
    private IndexQueryFilter(byte[] condition) {
        super(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.QUERY_HINT, CompareFilter.CompareOp.EQUAL, condition);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long requestId;
        private IndexQuery request;
        private byte[] startShard;

        public Builder setRequest(IndexQuery request) {
            this.request = request;
            return this;
        }

        public Builder setRequestId(long requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setStartShard(byte[] startKey) {
            this.startShard = startKey;
            return this;
        }

        public IndexQueryFilter build() {
            // Fields left unset pass their defaults: request id 0 and start shard null.
            LemonServices.QueryRequest queryRequest = RpcRequestWrapper.encodingQueryRequest(request, requestId, startShard);
            return new IndexQueryFilter(queryRequest.toByteArray());
        }
    }
}
