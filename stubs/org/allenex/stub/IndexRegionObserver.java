package org.allenex.stub;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.allenex.client.EntityKeySet;
import org.allenex.common.IndexCellWrapper;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;
import org.allenex.filter.ListKeysFilter;
import org.allenex.filter.PagingQueryFilter;
import org.allenex.index.ShardServiceException;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;
import org.allenex.shard.ShardUtils;

/**
 * Stand-in for the index service's server on the regions of inverted index tables. Index Puts
 * feed the in-memory index instead of being stored; query, list-keys and paging Gets are answered
 * from it with IndexCellWrapper cells. The protocol is the client's: ipc.RpcRequestWrapper,
 * filter.* and common.IndexCellWrapper.
 */
public class IndexRegionObserver implements RegionCoprocessor, RegionObserver {

    @Override
    public Optional<RegionObserver> getRegionObserver() {
        return Optional.of(this);
    }

    @Override
    public void prePut(ObserverContext<RegionCoprocessorEnvironment> ctx, Put put, WALEdit edit,
                       Durability durability) throws IOException {
        // Read without Put.has or Put.get, which add the family to every Put they look at.
        List<Cell> cells = put.getFamilyCellMap().getOrDefault(LemonConstants.INDEX_FAMILY, Collections.emptyList());
        Cell termsCell = cells.stream().filter(c -> CellUtil.matchingQualifier(c, RpcRequestWrapper.TERMS_QUALIFIER))
                .findFirst().orElse(null);
        if (termsCell == null) {
            return;
        }
        RegionCoprocessorEnvironment env = ctx.getEnvironment();
        InvertedIndexStore store = InvertedIndexStore.of(env.getRegionInfo().getTable());
        byte[] value = CellUtil.cloneValue(termsCell);
        if (cells.stream().anyMatch(c -> CellUtil.matchingQualifier(c, RpcRequestWrapper.PACKED_INDEX_HINT))) {
            List<LemonServices.IndexDataPerRegion> perRegions = LemonServices.PackedIndexData.parseFrom(value).getDataPerRegionList();
            List<RegionInfo> shards = shards(env, env.getRegionInfo().getTable());
            for (LemonServices.IndexDataPerRegion perRegion : perRegions) {
                checkShard(shards, perRegion);
            }
            for (LemonServices.IndexDataPerRegion perRegion : perRegions) {
                for (LemonServices.IndexData record : perRegion.getIndexRecordList()) {
                    List<String> terms = record.getTermList().stream().map(ByteString::toStringUtf8).collect(Collectors.toList());
                    store.index(record.getRow().toByteArray(), terms, record.getUnindex());
                }
            }
        } else {
            // The layout of RpcRequestWrapper.wrapIndexRequest: a term count, then each term's
            // length and bytes.
            ByteBuffer bb = ByteBuffer.wrap(value);
            List<String> terms = new ArrayList<>();
            for (int i = bb.getShort(); i > 0; i--) {
                byte[] term = new byte[bb.getShort()];
                bb.get(term);
                terms.add(Bytes.toString(term));
            }
            store.index(put.getRow(), terms, false);
        }
        ctx.bypass();
    }

    /**
     * The named shard must be a region of this table on this server and hold every record's row;
     * otherwise the client grouped the records by a stale region cache.
     */
    private static void checkShard(List<RegionInfo> shards, LemonServices.IndexDataPerRegion perRegion)
            throws IOException {
        byte[] shardKey = perRegion.getRegionStartKey().toByteArray();
        RegionInfo shard = shards.stream()
                .filter(r -> Bytes.equals(LemonUtils.getShardKey(r.getStartKey()), shardKey))
                .findFirst()
                .orElseThrow(() -> new ShardServiceException("No shard " + Bytes.toStringBinary(shardKey) + " here"));
        for (LemonServices.IndexData record : perRegion.getIndexRecordList()) {
            if (!shard.containsRow(record.getRow().toByteArray())) {
                throw new ShardServiceException("Row " + Bytes.toStringBinary(record.getRow().toByteArray())
                        + " is outside shard " + shard.getRegionNameAsString());
            }
        }
    }

    @Override
    public void preGetOp(ObserverContext<RegionCoprocessorEnvironment> ctx, Get get, List<Cell> results)
            throws IOException {
        NavigableSet<byte[]> columns = get.getFamilyMap().get(LemonConstants.INDEX_FAMILY);
        if (columns == null || !(get.getFilter() instanceof SingleColumnValueFilter)) {
            return;
        }
        SingleColumnValueFilter filter = (SingleColumnValueFilter) get.getFilter();
        byte[] request = filter.getComparator().getValue();
        RegionCoprocessorEnvironment env = ctx.getEnvironment();
        RegionInfo region = env.getRegionInfo();
        InvertedIndexStore store = InvertedIndexStore.of(region.getTable());
        // The row is shard key, request id and RpcRequestWrapper.QUERY_REQUEST_SUFFIX.
        byte[] row = get.getRow();
        long requestId = Bytes.toLong(row, row.length - Long.BYTES - RpcRequestWrapper.QUERY_REQUEST_SUFFIX.length);
        if (columns.contains(RpcRequestWrapper.QUERY_HINT)) {
            List<RegionInfo> shards = columns.contains(RpcRequestWrapper.QUERY_PACKED_HINT)
                    ? shards(env, region.getTable()) : Collections.singletonList(region);
            answerQuery(store, LemonServices.QueryRequest.parseFrom(request), shards, requestId, results);
        } else if (columns.contains(RpcRequestWrapper.LISTKEYS_HINT)) {
            List<byte[]> keys = new ArrayList<>();
            if (Bytes.equals(filter.getQualifier(), RpcRequestWrapper.PAGING_QUERY_HINT)) {
                LemonServices.PagingQueryRequest paging = PagingQueryFilter.resolve(request);
                List<InvertedIndexStore.Match> matches = store.match(region, condition(paging.getQuery()));
                int start = Math.min(paging.getStart(), matches.size());
                int stop = Math.min(paging.getStart() + paging.getLimit(), matches.size());
                matches.subList(start, stop).forEach(m -> keys.add(m.row));
            } else {
                ListKeysFilter.resolve(request).forEach(id -> keys.add(store.row(id)));
            }
            results.add(keysCell(requestId, keys));
        } else {
            return;
        }
        ctx.bypass();
    }

    /**
     * A count entry per shard; then the sampled keys, or unless count-only the ids (at most
     * caching per shard) and, when scoring, every match's encoded id by score.
     */
    private static void answerQuery(InvertedIndexStore store, LemonServices.QueryRequest request,
                                    List<RegionInfo> shards, long requestId, List<Cell> results) throws IOException {
        Condition condition = condition(request);
        IndexCellWrapper.CountBuilder counts = IndexCellWrapper.countBuilder();
        IndexCellWrapper.EntityListBuilder ids = IndexCellWrapper.entityListBuilder();
        Map<Integer, List<Long>> scores = new HashMap<>();
        List<byte[]> keys = new ArrayList<>();
        for (RegionInfo shard : shards) {
            int shardId = ShardUtils.generateShardId(shard);
            List<InvertedIndexStore.Match> matches = store.match(shard, condition);
            counts.setCount(shardId, condition.count(matches));
            List<InvertedIndexStore.Match> cached = matches.subList(0, Math.min(request.getCaching(), matches.size()));
            ids.add(shardId, cached.stream().map(m -> m.id).collect(Collectors.toList()));
            cached.forEach(m -> keys.add(m.row));
            for (InvertedIndexStore.Match m : matches) {
                scores.computeIfAbsent(m.score, s -> new ArrayList<>()).add(EntityKeySet.encodeEntityID(shardId, m.id));
            }
        }
        counts.setRequestId(requestId);
        results.add(counts.build());
        if (request.getSampling()) {
            results.add(keysCell(requestId, keys));
        } else if (!request.getCountOnly()) {
            ids.setRequestId(requestId);
            results.add(ids.build());
            if (request.getScoring()) {
                IndexCellWrapper.ScoreListBuilder scoreList = new IndexCellWrapper.ScoreListBuilder(scores);
                scoreList.setRequestId(requestId);
                results.add(scoreList.build());
            }
        }
    }

    private static Condition condition(LemonServices.QueryRequest request) throws IOException {
        List<byte[]> candidates = request.getCandidateCount() == 0 ? null
                : request.getCandidateList().stream().map(ByteString::toByteArray).collect(Collectors.toList());
        return new Condition(request.getCondition(), candidates,
                request.hasWeightedCount() ? request.getWeightedCount() : null);
    }

    private static Cell keysCell(long requestId, List<byte[]> keys) {
        IndexCellWrapper.EntityKeysBuilder builder = IndexCellWrapper.entityKeysBuilder();
        builder.setKeys(keys.toArray(new byte[0][]));
        builder.setRequestId(requestId);
        return builder.build();
    }

    /**
     * The regions of the table on this server, in key order.
     */
    static List<RegionInfo> shards(RegionCoprocessorEnvironment env, TableName table) throws IOException {
        return env.getOnlineRegions().getRegions(table).stream()
                .map(Region::getRegionInfo)
                .sorted(Comparator.comparing(RegionInfo::getStartKey, Bytes.BYTES_COMPARATOR))
                .collect(Collectors.toList());
    }
}
