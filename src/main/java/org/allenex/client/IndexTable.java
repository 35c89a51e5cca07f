/*
 * Serves index queries and writes by passing each call to a LemonClient. An IOException comes back
 * as a failure result instead of being thrown. Null or empty arguments still throw, through
 * Guava's precondition checks.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.allenex.common.LemonUtils;
import org.allenex.ipc.LemonClient;

public class IndexTable implements IndexService {

    private LemonClient client;

    public IndexTable(TableName table, LemonClient client) {
        Preconditions.checkNotNull(table, "Table name is not set");
        Preconditions.checkNotNull(client, "LemonClient is not set");
        this.client = client;
    }

    public IndexTable(TableName table, org.apache.hadoop.hbase.client.Connection connection) {
        Preconditions.checkNotNull(table, "Table name is not set");
        Preconditions.checkNotNull(connection, "Connection is not set");
        // The client targets the inverted index table derived from the entity table name.
        client = new LemonClient(LemonUtils.getInvertedIndexTableName(table), connection);
    }


    @Override
    public EntityKeySet query(IndexQuery request) {
        Preconditions.checkNotNull(request, "Query request can not be null");
        try {
            // An IOException becomes a failure EntityKeySet that carries its message and cause.
            return client.query(request);
        } catch (IOException e) {
            return EntityKeySet.failureResult(e.getMessage(), e);
        }
    }

    @Override
    public IndexResponse index(IndexRequest request) {
        Preconditions.checkNotNull(request, "Index request can not be null");
        try {
            client.index(request);
            // Success returns the shared normal response, so success and I/O failure both return
            // normally and are told apart by the response.
            return IndexResponse.normalResponse();
        } catch (IOException e) {
            return IndexResponse.failureResponse(new IndexException(e.getMessage(), e));
        }
    }

    @Override
    public IndexResponse index(List<IndexRequest> requests) {
        // A null or empty batch is rejected with IllegalArgumentException before any client call.
        Preconditions.checkArgument(requests != null && requests.size() > 0, "Batch index requests must not be empty");
        try {
            client.batchIndex(requests);
            return IndexResponse.normalResponse();
        } catch (IOException e) {
            return IndexResponse.failureResponse(new IndexException(e.getMessage(), e));
        }
    }

    LemonClient getClient() {
        return client;
    }
}
