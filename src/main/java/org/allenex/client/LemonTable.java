/*
 * Sends bitmap-index queries to an HBase table by wrapping each one in a Get that carries a region
 * start key and the delegate family, then turning the JSON response cell into result sets. query
 * and batchQuery share a cached list of region start keys and pick one at random per call. The
 * keys are fetched lazily by a special Get and kept once read. updateIndexDescriptor reads the
 * index metadata JSON from the table descriptor, merges new index descriptors into it and writes
 * it back through Admin. The nested DefaultResultSet keeps the routing data and query context id
 * so that later paging requests reach the same place.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRequestWrapper;
import org.allenex.exceptions.ActionException;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.KeyOnlyName;
import org.allenex.index.PrefixColumnName;
import org.allenex.index.TermExtractor;
import org.allenex.json.JsonConverter;
import org.allenex.json.Results;

/**
 * Client for a table queried through bitmap indexes. Each query is sent as a Get wrapped into the
 * delegate family and routed by a region start key. Two modes: wrapping a given Table, where table
 * is non-null and stays open for its owner, or opening a Table from conn and tableName on every
 * call and closing it after the call.
 */
public class LemonTable implements QueryService {
    private static final Log LOG = LogFactory.getLog(LemonTable.class);
    /**
     * Chooses which cached region start key routes each query or batch.
     */
    private final Random random = new Random();

    // when delegation to HTable, table is null and tableName is used
    private TableName tableName;

    /**
     * Null when wrapping a given Table; otherwise used to open a Table for each call. Also handed
     * to every result set so paging can open its own Table.
     */
    private Connection conn;

    /**
     * Every method checks this field to decide whether to use it as is or to open and then close a
     * Table of its own.
     */
    private Table table;

    /**
     * Filled once by getRegionStartKeys and never refreshed after that. While it is null, queries
     * fall back to FIRST_SHARD_PREFIX. An empty list must not be supplied, since random.nextInt(0)
     * throws IllegalArgumentException.
     */
    private List<byte[]> regionStartKeys;

    // column family used to carry requests to the table
    private byte[] delegateFamily;

    // TODO: maybe keep a <TableName, HTable> map
    public LemonTable(Table table) throws IOException {
        // Must be assigned before getRegionStartKeys runs, because that call falls back to
        // conn.getTable when table is null, and conn is null in this mode.
        this.table = table;
        // Called only to fill the cache; a failure just logs, and the next query retries.
        getRegionStartKeys();

        HTableDescriptor desc = table.getTableDescriptor();
        Preconditions.checkNotNull(desc);
        // The first key of the descriptor's family key set becomes the delegate family. A table
        // with no families makes next() throw NoSuchElementException.
        delegateFamily = desc.getFamiliesKeys().iterator().next();
    }

    /**
     * Makes no remote calls. A null regionStartKeys is fetched lazily on the first query, and
     * delegateFamily is used exactly as given.
     */
    public LemonTable(Connection conn, TableName tableName, List<byte[]> regionStartKeys, byte[] delegateFamily) {
        this.conn = conn;
        this.tableName = tableName;
        this.regionStartKeys = regionStartKeys;
        this.delegateFamily = delegateFamily;
    }

    /**
     * In wrapping mode this returns the shared table. Otherwise it opens a new Table that the
     * caller must close.
     */
    private Table getTable() throws IOException {
        if (table != null) {
            return table;
        } else {
            return this.conn.getTable(this.tableName);
        }
    }


    /**
     * Sends one query and converts its single response. A response with no readable results yields
     * the shared empty set.
     */
    @Override
    public ResultSet query(LemonQuery request) throws ActionException {
        // pick a random region start key to route the request
        regionStartKeys = getRegionStartKeys();
        // Fallback routing key, used when no start keys could be read. For example, with three
        // cached keys nextInt(3) yields 0, 1 or 2 and picks that key instead.
        byte[] regionKey = LemonConstants.FIRST_SHARD_PREFIX;
        if (regionStartKeys != null) {
            int index = random.nextInt(regionStartKeys.size());
            regionKey = regionStartKeys.get(index);
        }

        Get get = LemonRequestWrapper.wrapQueryRequest(request, regionKey, delegateFamily, true);
        // The resource is null when the wrapped table is used. try-with-resources skips closing a
        // null resource, so only a Table opened here gets closed.
        try (Table opened = this.table == null ? this.getTable() : null) {
            Table table = opened != null ? opened : this.table;
            Result result = table.get(get);
            return convertResult(result, request, regionKey);
        } catch (IOException e) {
            // Any IOException from opening the table, the get or closing is rethrown as a remote
            // ActionException that keeps the cause.
            throw ActionException.remoteException("Query failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Every request in the batch shares one randomly chosen region key, and that key is stored in
     * each returned result set for later paging.
     */
    @Override
    public List<ResultSet> batchQuery(List<LemonQuery> requests) throws ActionException {
        // A null or empty list fails with IllegalStateException before any remote call.
        Preconditions.checkState(!CollectionUtils.isEmpty(requests), "requests should not be empty");
        regionStartKeys = getRegionStartKeys();
        byte[] regionKey = LemonConstants.FIRST_SHARD_PREFIX;
        if (regionStartKeys != null) {
            int index = random.nextInt(regionStartKeys.size());
            regionKey = regionStartKeys.get(index);
        }
        List<Get> gets = LemonRequestWrapper.wrapBatchQueryRequest(requests, regionKey, delegateFamily, true);
        try (Table opened = this.table == null ? this.getTable() : null) {
            Table table = opened != null ? opened : this.table;
            // The batch get returns one Result per Get in request order, which is what lets
            // results be matched to requests by index below.
            Result[] results = table.get(gets);
            Preconditions.checkState(results.length == requests.size(), "return result size not equal to batch query size");
            List<ResultSet> resultSets = new ArrayList<>(requests.size());
            for (int i = 0; i < results.length; i++) {
                ResultSet resultSet = convertResult(results[i], requests.get(i), regionKey);
                resultSets.add(resultSet);
            }
            return resultSets;
        } catch (IOException e) {
            throw ActionException.remoteException("Query failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Performs a read-modify-write of the "lemon.index.meta" descriptor value. If the merge
     * rejects a new index, the exception is rethrown as ActionException and nothing is written
     * back.
     */
    @Override
    public void updateIndexDescriptor(Admin admin, List<BitmapIndexDescriptor> newIndexDescriptors) throws ActionException {
        Preconditions.checkArgument(admin != null, "admin is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(newIndexDescriptors), "newIndexDescriptors is empty");
        try (Table opened = this.table == null ? this.getTable() : null) {
            Table table = opened != null ? opened : this.table;
            // The descriptor comes from admin rather than the Table and is copied into a new
            // HTableDescriptor, so that setValue can change it before modifyTable.
            HTableDescriptor desc = new HTableDescriptor(admin.getTableDescriptor(table.getName()));
            String meta = desc.getValue("lemon.index.meta");
            List<BitmapIndexDescriptor> indexes = JsonConverter.readIndexesFromJSON(meta);

            // Edits the parsed list in place, so the list serialized next already holds the merged
            // result.
            mergeIndexDescriptor(indexes, newIndexDescriptors);

            desc.setValue("lemon.index.meta", JsonConverter.convertIndexesToJSON(indexes));
            // Applies the whole modified descriptor, not just the index metadata value.
            admin.modifyTable(table.getName(), desc);
        } catch (IOException e) {
            throw ActionException.remoteException("updateIndexDescriptor failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Handles each new index in order, so later entries see the changes made by earlier ones. A
     * family-only index removes every current index on its family and is then added. A prefix or
     * explicit column is either folded into an existing family-only index on its family, and then
     * not added, or it replaces current indexes with a matching qualifier.
     */
    private void mergeIndexDescriptor(List<BitmapIndexDescriptor> curIndexes, List<BitmapIndexDescriptor> newIndexes) throws IOException {
        for (BitmapIndexDescriptor newIndex : newIndexes) {
            boolean addNewIndex = true;

            ColumnName newIndexColumn = newIndex.getColumnName();
            if (newIndexColumn instanceof KeyOnlyName) {
                // Aborts the whole merge. DoNotRetryIOException tells HBase clients not to retry.
                throw new DoNotRetryIOException("Key-only column could not supported yet");
            } else if (newIndexColumn instanceof FamilyOnlyName) {
                //delete all index whose family equal to newIndexColumn.family
                List<BitmapIndexDescriptor> needDeleteIndex = new ArrayList<>();
               // Matches are collected first and removed afterwards, so the list is not changed
               // while it is being iterated.
               for (BitmapIndexDescriptor curIndex: curIndexes) {
                   if (curIndex.getColumnName().matchFamily(newIndexColumn.getFamily())) {
                       needDeleteIndex.add(curIndex);
                   }
               }
                curIndexes.removeAll(needDeleteIndex);
            } else if (newIndexColumn instanceof PrefixColumnName || newIndexColumn instanceof ExplicitColumnName) {
                // An explicit iterator is needed so that it.remove can drop entries during the
                // loop.
                Iterator<BitmapIndexDescriptor> it = curIndexes.iterator();
                while(it.hasNext()){
                    BitmapIndexDescriptor curIndex = it.next();
                    if (curIndex.getColumnName().matchFamily(newIndexColumn.getFamily())) {
                        if (curIndex.getColumnName() instanceof FamilyOnlyName) { // record the qualifier's extractor on the family-only index
                            modifySpecialColumnExtractor(curIndex, newIndexColumn.getQualifier(), newIndex.getExtractor());
                            addNewIndex = false;
                        } else if (curIndex.getColumnName().matchQualifier(newIndexColumn.getQualifier())){// replace index on a matching qualifier
                            it.remove();
                        }
                    }
                }
            } else {
                // Any other ColumnName subtype is rejected the same way as key-only names.
                throw new DoNotRetryIOException("logic impossible to be here");
            }

            // Example: the current list holds a family-only index on f, and the new index is
            // explicit f:q with extractor X. Then q is mapped to X inside the family-only index,
            // and the new index is not appended.
            if (addNewIndex) {
                curIndexes.add(newIndex);
            }
        }
    }

    /**
     * Records that the qualifier uses specExtractor instead of the family-only index's default
     * extractor. Extractors are compared by simple class name. When that name matches the default,
     * nothing changes, and any earlier override for the qualifier stays in place.
     */
    private void modifySpecialColumnExtractor(BitmapIndexDescriptor index, byte[] qualifier, TermExtractor specExtractor) {
        if (index.getExtractor().getClass().getSimpleName().equals(specExtractor.getClass().getSimpleName())) {
            return;
        }
        // The map is created lazily and attached to the index, so later calls add to the same map.
        Map<TermExtractor, List<String>> specialExtractorColumnsMap = index.getSpecialExtractorColumnsMap();
        if (specialExtractorColumnsMap == null) {
            specialExtractorColumnsMap = new HashMap<>();
            index.setSpecialExtractorColumnsMap(specialExtractorColumnsMap);
        }

        // Removes the qualifier from every extractor's list, so it ends up in at most one list.
        // Example: q listed under A and then given B is removed from A's list, added to B's, and
        // A's list may be left empty in the map.
        for (List<String> qualifiers : specialExtractorColumnsMap.values()) {
            qualifiers.remove(Bytes.toString(qualifier));
        }

        // This lookup relies on the equals and hashCode of TermExtractor, as any HashMap key does.
        List<String> qualifiers = specialExtractorColumnsMap.get(specExtractor);
        if (qualifiers == null) {
            qualifiers = new ArrayList<>();
            specialExtractorColumnsMap.put(specExtractor, qualifiers);
        }
        // Qualifiers are stored as strings made by Bytes.toString.
        qualifiers.add(Bytes.toString(qualifier));
    }

    /**
     * Reads the JSON response from the LEMON_REQUEST_FAMILY / RESPONSE_QUALIFIER_QUERY cell. The
     * outer table, conn, tableName, region key and family are copied into the result set so that
     * its paging requests use the same routing as the original query.
     */
    private ResultSet convertResult(Result result, LemonQuery request, byte[]regionKey) {
        byte[] value = result.getValue(LemonConstants.LEMON_REQUEST_FAMILY, LemonConstants.RESPONSE_QUALIFIER_QUERY);
        String json = Bytes.toString(value);
        Results results = JsonConverter.readResultsFromJSON(json);
        if (results != null) {
            return DefaultResultSet.builder()
                    .setQuery(request)
                    .setTable(table)
                    .setConn(conn)
                    .setTableName(tableName)
                    .setRegionKey(regionKey)
                    .setHintFamily(delegateFamily)
                    .setCount(results.getCount())
                    .setFailureShard(results.getFailureShard())
                    .setQueryContextId(results.getQueryContextId())
                    .setResults(results.getResults())
                    .build();
        } else { // no results could be read from the response
            // EMPTY_SET has a null query, a zero count and no rows.
            return DefaultResultSet.EMPTY_SET;
        }
    }

    /**
     * Returns the cache if it is set. Otherwise it asks the table for start keys with a special
     * Get. On unreadable keys or an IOException it only logs and returns the still-null cache, so
     * the next call tries again.
     */
    private List<byte[]> getRegionStartKeys() {
        if (regionStartKeys != null) {
            return regionStartKeys;
        }
        Get get = LemonRequestWrapper.wrapGetStartKeysRequest();
        // Same close-only-if-opened pattern as query.
        try (Table opened = this.table == null ? this.getTable() : null) {
            Table table = opened != null ? opened : this.table;
            Result result = table.get(get);
            List<byte[]> keys = LemonRequestWrapper.readStartKeys(result);
            if (keys == null) {
                LOG.warn("Could not read any valid startKeys");
            } else {
                regionStartKeys = keys;
            }
        } catch (IOException e) {
            LOG.warn("Get region startKeys failed due to ", e);
        }
        return regionStartKeys;
    }

    /**
     * Holds the rows decoded with the first response, plus what a paging request needs: the query,
     * region key, hint family and query context id, and either the wrapped table or conn and
     * tableName to open one.
     */
    static class DefaultResultSet implements ResultSet {
        /**
         * A single shared instance with every field at its default. It is returned whenever a
         * response could not be parsed.
         */
        private final static DefaultResultSet EMPTY_SET = new DefaultResultSet();
        /**
         * Immutable, so callers cannot add to the rows of an empty answer.
         */
        private final static List<EntityEntry> EMPTY_LIST = ImmutableList.of();

        private Connection conn;
        private TableName tableName;
        private int count;
        private Table table;
        private LemonQuery query;
        private byte[] regionKey;
        private byte[] hintFamily;
        private List<Integer> failureShard = Collections.emptyList();
        /**
         * Taken from the query response and sent back with each paging request.
         */
        private long queryContextId;
        /**
         * Null when the response carried no results list. listRows then returns EMPTY_LIST.
         */
        private List<EntityEntry> entities;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public List<Integer> getFailureShard() {
            return failureShard;
        }

        @Override
        public List<EntityEntry> listRows() {
            // A null query, as in EMPTY_SET, is allowed. Count-only queries fail with
            // IllegalArgumentException.
            Preconditions.checkArgument(query == null || !query.isCountOnly(),
                    "ListRows does not supported for count-only query");
            if (entities == null) return EMPTY_LIST;
            // Returns a copy, so changes by the caller do not affect the stored rows.
            return Lists.newArrayList(entities);
        }

        /**
         * Same rule as the outer getTable: the wrapped table is used, or a new Table is opened
         * from conn and must be closed by the caller.
         */
        private Table getTable() throws IOException {
            if (table != null) {
                return table;
            } else {
                return this.conn.getTable(this.tableName);
            }
        }

        /**
         * Makes a new remote paging request on every call and does not use the rows stored in
         * entities. Argument checks run before the empty-set check, so invalid arguments fail even
         * on EMPTY_SET.
         */
        @Override
        public List<EntityEntry> listRows(int start, int limit) throws ActionException {
            Preconditions.checkArgument(start >= 0, "Start offset should be a non-negative number");
            Preconditions.checkArgument(limit > 0, "Limit should be a positive number");
            // The shared empty set holds no query and no rows.
            if (query == null) return EMPTY_LIST;
            // Paging is rejected for count-only, sampling and candidate queries with
            // IllegalArgumentException.
            Preconditions.checkArgument(!query.isCountOnly() && !query.isSampling(), "Paging query does not supported for count-only or sampling query");
            Preconditions.checkArgument(query.getCandidates() == null, "Paging query does not supported for candidate query");
            Get pagingGet = LemonRequestWrapper.wrapPagingQueryRequest(query, regionKey, hintFamily, queryContextId, start, limit , true);
            try (Table opened = this.table == null ? this.getTable() : null) {
                Table table = opened != null ? opened : this.table;
                Result result = table.get(pagingGet);
                byte[] value = result.getValue(LemonConstants.LEMON_REQUEST_FAMILY, LemonConstants.RESPONSE_QUALIFIER_QUERY);
                String json = Bytes.toString(value);
                Results results = JsonConverter.readResultsFromJSON(json);
                // A response with no readable JSON or no results list gives an empty page, not an
                // error.
                if (results == null || results.getResults() == null) {
                    return EMPTY_LIST;
                }
                // limit only sizes the list; the number of rows returned is whatever the response
                // holds.
                List<EntityEntry> es = new ArrayList<>(limit);
                for (Results.Result rr : results.getResults()) {
                    EntityEntry.Builder eb = EntityEntry.builder();
                    // Row keys come back hex-encoded in the JSON and are decoded here to bytes.
                    eb.setRow(Bytes.fromHex(rr.getRow()));
                    List<Results.KeyValue> columns = rr.getColumns();
                    if (columns != null) {
                        for (Results.KeyValue kv: columns) {
                            eb.addColumn(kv.getF(), kv.getQ(), kv.getV());
                        }
                    }
                    es.add(eb.build());
                }
                return es;
            } catch (IOException e) {
                throw ActionException.remoteException(e.getMessage(), e);
            }
        }

        private void setCount(int count) {
            this.count = count;
        }

        private void setEntities(List<EntityEntry> entities) {
            this.entities = entities;
        }

        private void setQueryContextId(long queryContextId) {
            this.queryContextId = queryContextId;
        }

        private void setQuery(LemonQuery query) {
            this.query = query;
        }

        private void setTable(Table table) {
            this.table = table;
        }

        private void setConn(Connection conn) {
            this.conn = conn;
        }

        private void setTableName(TableName tableName) {
            this.tableName = tableName;
        }

        private void setHintFamily(byte[] family) {
            this.hintFamily = family;
        }

        private void setRegionKey(byte[] regionKey) {
            this.regionKey = regionKey;
        }

        public void setFailureShard(List<Integer> failureShard) {
            this.failureShard = failureShard;
        }

        private static Builder builder() {
            return new Builder();
        }

        /**
         * Collects values during convertResult. build then copies them into a new
         * DefaultResultSet, so each query gets its own instance.
         */
        public static class Builder {
            private int count;
            private long queryContextId;
            private List<Integer> failureShard = Collections.emptyList();
            private List<EntityEntry> entities;
            private LemonQuery query;
            private Connection conn;
            private TableName tableName;
            private Table table;
            private byte[] regionKey;
            private byte[] hintFamily;

            private Builder setTable(Table table) {
                this.table = table;
                return this;
            }

            private Builder setConn(Connection conn) {
                this.conn = conn;
                return this;
            }

            private Builder setTableName(TableName tableName) {
                this.tableName = tableName;
                return this;
            }

            private Builder setQuery(LemonQuery query) {
                this.query = query;
                return this;
            }

            private Builder setRegionKey(byte[] regionKey) {
                this.regionKey = regionKey;
                return this;
            }

            private Builder setHintFamily(byte[] family) {
                this.hintFamily = family;
                return this;
            }

            private Builder setCount(int count) {
                this.count = count;
                return this;
            }

            public Builder setFailureShard(List<Integer> failureShard) {
                this.failureShard = failureShard;
                return this;
            }

            private Builder setQueryContextId(long queryContextId) {
                this.queryContextId = queryContextId;
                return this;
            }

            /**
             * A null results list leaves entities null. Otherwise each JSON row is converted to an
             * EntityEntry right away, with its hex row key decoded and its columns added in
             * response order.
             */
            private Builder setResults(List<Results.Result> results) {
                if (results == null) return this;
                this.entities = new ArrayList<>(results.size());
                for (Results.Result rr : results) {
                    EntityEntry.Builder eb = EntityEntry.builder();
                    eb.setRow(Bytes.fromHex(rr.getRow()));
                    List<Results.KeyValue> columns = rr.getColumns();
                    if (columns != null) {
                        for (Results.KeyValue kv: columns) {
                            eb.addColumn(kv.getF(), kv.getQ(), kv.getV());
                        }
                    }
                    this.entities.add(eb.build());
                }
                return this;
            }

            private DefaultResultSet build() {
                DefaultResultSet resultSet = new DefaultResultSet();
                resultSet.setTable(table);
                resultSet.setConn(conn);
                resultSet.setTableName(tableName);
                resultSet.setQuery(query);
                resultSet.setRegionKey(regionKey);
                resultSet.setHintFamily(hintFamily);
                resultSet.setCount(count);
                resultSet.setFailureShard(failureShard);
                resultSet.setQueryContextId(queryContextId);
                resultSet.setEntities(entities);
                return resultSet;
            }
        }
    }
}
