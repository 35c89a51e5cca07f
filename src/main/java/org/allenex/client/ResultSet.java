package org.allenex.client;

import java.util.List;

import org.allenex.exceptions.ActionException;

/**
 * Result of one query. listRows() returns rows from the first response; listRows(offset, limit)
 * fetches further pages.
 */
public interface ResultSet {
    /**
     * @return the total count
     */
    int getCount();

    /**
     * @return the failure shard list
     */
    List<Integer> getFailureShard();

    /**
     * @return the fetched entities
     */
    List<EntityEntry> listRows();

    /**
     * List rows with limit and offset.
     * @param offset index to start fetching entities from
     * @param limit number of entities to return
     * @return list of entities based on offset and limit.
     * @throws ActionException if error occurs during paging
     */
    List<EntityEntry> listRows(int offset, int limit) throws ActionException;
}
