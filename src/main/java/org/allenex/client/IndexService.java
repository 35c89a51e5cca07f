/*
 * Contract for running index queries and writing single or batched index requests.
 */
package org.allenex.client;

import java.util.List;

public interface IndexService {

    EntityKeySet query(IndexQuery query);

    IndexResponse index(IndexRequest request);

    IndexResponse index(List<IndexRequest> requests);
}
