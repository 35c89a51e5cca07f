/*
 * Wraps an encoded QueryRequest, a start offset and a limit in a PagingQueryRequest and carries
 * its bytes as the EQUAL comparison value of a SingleColumnValueFilter on INDEX_FAMILY under
 * PAGING_QUERY_HINT. The builder gathers the fields and build() encodes them. resolve() turns the
 * bytes back into the request.
 */
package org.allenex.filter;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.allenex.client.IndexQuery;
import org.allenex.common.LemonConstants;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;

public class PagingQueryFilter extends SingleColumnValueFilter {

    PagingQueryFilter(byte[] condition) {
        super(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.PAGING_QUERY_HINT, CompareFilter.CompareOp.EQUAL, condition);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long requestId;
        private IndexQuery query;
        private int start;
        private int limit;

        public Builder setRequestId(long requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setQuery(IndexQuery query) {
            this.query = query;
            return this;
        }

        public Builder setStart(int start) {
            this.start = start;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Only the query is required. Start, limit and request id all default to 0 when unset.
         */
        public PagingQueryFilter build() {
            Preconditions.checkNotNull(this.query);
            // No start shard is passed, so the paging position comes only from start and limit.
            LemonServices.QueryRequest queryRequest =  RpcRequestWrapper.encodingQueryRequest(this.query, this.requestId, null);
            LemonServices.PagingQueryRequest pagingQueryRequest =  LemonServices.PagingQueryRequest
                    .newBuilder()
                    .setQuery(queryRequest)
                    .setStart(this.start)
                    .setLimit(this.limit)
                    .build();

            return new PagingQueryFilter(pagingQueryRequest.toByteArray());
        }
    }

    /**
     * Returns null instead of throwing when the bytes are not a valid PagingQueryRequest.
     */
    public static LemonServices.PagingQueryRequest resolve(byte[] data) {
        try {
            return LemonServices.PagingQueryRequest.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }
}
