/*
 * Packs a list of integer entity ids into a ListKeysRequest protobuf, carried as the comparison
 * value of a SingleColumnValueFilter on INDEX_FAMILY under the LISTKEYS_HINT qualifier, and
 * resolve() reads those bytes back into the id list.
 */
package org.allenex.filter;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.allenex.common.LemonConstants;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;

public class ListKeysFilter extends SingleColumnValueFilter {

    ListKeysFilter(byte[] condition) {
        super(LemonConstants.INDEX_FAMILY, RpcRequestWrapper.LISTKEYS_HINT, CompareFilter.CompareOp.EQUAL, condition);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Integer> entityIds;

        public Builder setEntityIds(List<Integer> entityIds) {
            this.entityIds = entityIds;
            return this;
        }

        public ListKeysFilter build() {
            // A null or empty id list fails with IllegalStateException, so every built filter
            // names at least one id.
            Preconditions.checkState(entityIds != null && entityIds.size() > 0);
            LemonServices.ListKeysRequest.Builder builder = LemonServices.ListKeysRequest.newBuilder();
            entityIds.stream().forEach(i -> builder.addEid(i));

            return new ListKeysFilter(builder.build().toByteArray());
        }
    }

    /**
     * Reverses build(): ids [3, 7] come back as [3, 7]. Bytes that do not parse give null rather
     * than an exception, so callers must check for null.
     */
    public static List<Integer> resolve(byte[] data) {
        try {
            LemonServices.ListKeysRequest req = LemonServices.ListKeysRequest.parseFrom(data);
            return req.getEidList();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }
}
