package org.allenex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonRequestWrapper;
import org.allenex.common.LemonUtils;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.TermExtractor;
import org.allenex.json.JsonConverter;

/**
 * Stand-in for the index service's server on the regions of entity tables with
 * lemon.index.enabled=true: answers the start-keys Get and LemonTable's query and paging Gets
 * (common.LemonRequestWrapper) from the in-memory index, with org.allenex.json.Results as JSON,
 * and indexes the puts of tables with lemon.autoindex.enabled=true by their lemon.index.meta.
 */
public class EntityRegionObserver implements RegionCoprocessor, RegionObserver {
    private static final byte QUERY_REQUEST = 81;
    private static final byte PAGING_QUERY_REQUEST = 80;

    @Override
    public Optional<RegionObserver> getRegionObserver() {
        return Optional.of(this);
    }

    @Override
    public void preGetOp(ObserverContext<RegionCoprocessorEnvironment> ctx, Get get, List<Cell> results)
            throws IOException {
        RegionCoprocessorEnvironment env = ctx.getEnvironment();
        if (!"true".equals(env.getRegion().getTableDescriptor().getValue("lemon.index.enabled"))) {
            return;
        }
        TableName table = env.getRegionInfo().getTable();
        byte[] row = get.getRow();
        if (Bytes.equals(row, LemonConstants.GETSTARTKEYS)) {
            List<HRegionInfo> regions = IndexRegionObserver.shards(env, table).stream()
                    .map(HRegionInfo::new).collect(Collectors.toList());
            results.add(LemonRequestWrapper.wrapStartKeysCell(get, regions));
        } else if (row.length > LemonConstants.LEMON_HINT.length
                && Bytes.equals(row, row.length - LemonConstants.LEMON_HINT.length, LemonConstants.LEMON_HINT.length,
                LemonConstants.LEMON_HINT, 0, LemonConstants.LEMON_HINT.length)) {
            byte type = row[row.length - LemonConstants.LEMON_HINT.length - 1];
            byte[] hint = hintQualifier(get);
            IndexQuery query;
            int start = 0;
            int limit;
            if (type == PAGING_QUERY_REQUEST) {
                LemonRequestWrapper.PagingQuery paging = LemonRequestWrapper.resolvePagingQueryRequest(hint);
                query = paging.getQuery();
                start = paging.getStart();
                limit = paging.getLimit();
            } else if (type == QUERY_REQUEST) {
                query = LemonRequestWrapper.resolveQueryRequest(hint);
                limit = query.getCaching();
            } else {
                return;
            }
            byte[] answer = Bytes.toBytes(answer(env, get, query, start, limit).toString());
            results.add(new KeyValue(row, LemonConstants.LEMON_REQUEST_FAMILY, LemonConstants.RESPONSE_QUALIFIER_QUERY, answer));
        } else {
            return;
        }
        ctx.bypass();
    }

    /**
     * The count over every shard of the table's index, and the rows from start, limit of them,
     * in shard order and ascending id within a shard, with the columns the Get names.
     */
    private static JsonObject answer(RegionCoprocessorEnvironment env, Get get, IndexQuery query, int start, int limit)
            throws IOException {
        TableName indexTable = LemonUtils.getInvertedIndexTableName(env.getRegionInfo().getTable());
        InvertedIndexStore store = InvertedIndexStore.of(indexTable);
        Condition condition = new Condition(query.getQuery(), query.getCandidates(), query.getWeightedCount());
        List<InvertedIndexStore.Match> matches = new ArrayList<>();
        for (RegionInfo shard : IndexRegionObserver.shards(env, indexTable)) {
            matches.addAll(store.match(shard, condition));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", condition.count(matches));
        answer.add("failureShard", new JsonArray());
        answer.addProperty("queryContextId", System.currentTimeMillis());
        JsonArray rows = new JsonArray();
        if (!query.isCountOnly()) {
            for (InvertedIndexStore.Match m : matches.subList(Math.min(start, matches.size()),
                    Math.min(start + limit, matches.size()))) {
                JsonObject row = new JsonObject();
                row.addProperty("row", Bytes.toHex(m.row));
                row.add("columns", columns(env, get, m.row));
                rows.add(row);
            }
        }
        answer.add("results", rows);
        return answer;
    }

    /**
     * A family named without qualifiers, or with WHOLE_FAMILY_RETURN, gives the whole family;
     * listed qualifiers give those; the hint column gives nothing.
     */
    private static JsonArray columns(RegionCoprocessorEnvironment env, Get get, byte[] row) throws IOException {
        Get rowGet = new Get(row);
        for (Map.Entry<byte[], NavigableSet<byte[]>> e : get.getFamilyMap().entrySet()) {
            NavigableSet<byte[]> qualifiers = e.getValue();
            if (qualifiers == null || qualifiers.isEmpty() || qualifiers.contains(LemonConstants.WHOLE_FAMILY_RETURN)) {
                rowGet.addFamily(e.getKey());
                continue;
            }
            for (byte[] qualifier : qualifiers) {
                if (!Bytes.startsWith(qualifier, LemonConstants.LEMON_HINT)) {
                    rowGet.addColumn(e.getKey(), qualifier);
                }
            }
        }
        JsonArray columns = new JsonArray();
        if (!rowGet.hasFamilies()) {
            return columns;
        }
        for (Region region : env.getOnlineRegions().getRegions(env.getRegionInfo().getTable())) {
            if (region.getRegionInfo().containsRow(row)) {
                for (Cell cell : region.get(rowGet).rawCells()) {
                    JsonObject column = new JsonObject();
                    column.addProperty("f", Bytes.toString(CellUtil.cloneFamily(cell)));
                    column.addProperty("q", Bytes.toString(CellUtil.cloneQualifier(cell)));
                    column.addProperty("v", Bytes.toString(CellUtil.cloneValue(cell)));
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    private static byte[] hintQualifier(Get get) {
        for (NavigableSet<byte[]> qualifiers : get.getFamilyMap().values()) {
            if (qualifiers != null) {
                for (byte[] qualifier : qualifiers) {
                    if (Bytes.startsWith(qualifier, LemonConstants.LEMON_HINT)) {
                        return qualifier;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each cell that an index's column matches gives terms through the index's extractor, or the
     * special extractor its map names for the qualifier. The descriptor is read as it stands now.
     */
    @Override
    public void postPut(ObserverContext<RegionCoprocessorEnvironment> ctx, Put put, WALEdit edit,
                        Durability durability) throws IOException {
        RegionCoprocessorEnvironment env = ctx.getEnvironment();
        TableDescriptor desc = env.getRegion().getTableDescriptor();
        if (!"true".equals(desc.getValue("lemon.autoindex.enabled"))) {
            return;
        }
        List<BitmapIndexDescriptor> indexes = JsonConverter.readIndexesFromJSON(desc.getValue("lemon.index.meta"));
        IndexRequest.Builder builder = IndexRequest.builder().setRow(put.getRow());
        for (List<Cell> cells : put.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                for (BitmapIndexDescriptor index : indexes) {
                    if (index.getColumnName().match(cell)) {
                        TermExtractor.addTerms(extractor(index, cell), builder, cell);
                    }
                }
            }
        }
        if (!builder.isEmpty()) {
            List<String> terms = builder.build().getTerms().stream().map(Bytes::toString).collect(Collectors.toList());
            InvertedIndexStore.of(LemonUtils.getInvertedIndexTableName(env.getRegionInfo().getTable()))
                    .index(put.getRow(), terms, false);
        }
    }

    private static TermExtractor extractor(BitmapIndexDescriptor index, Cell cell) {
        Map<TermExtractor, List<String>> special = index.getSpecialExtractorColumnsMap();
        if (special != null) {
            String qualifier = Bytes.toString(CellUtil.cloneQualifier(cell));
            for (Map.Entry<TermExtractor, List<String>> e : special.entrySet()) {
                if (e.getValue().contains(qualifier)) {
                    return e.getKey();
                }
            }
        }
        return index.getExtractor();
    }
}
