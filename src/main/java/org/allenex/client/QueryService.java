/*
 * Contract implemented by LemonTable: single and batch bitmap-index queries, and merging new index
 * descriptors into table metadata.
 */
package org.allenex.client;

import java.util.List;

import org.apache.hadoop.hbase.client.Admin;
import org.allenex.exceptions.ActionException;
import org.allenex.index.BitmapIndexDescriptor;

public interface QueryService {
    ResultSet query(LemonQuery request) throws ActionException;

    List<ResultSet> batchQuery(List<LemonQuery> request) throws ActionException;

    void updateIndexDescriptor(Admin admin, List<BitmapIndexDescriptor> newIndex) throws ActionException;
}
