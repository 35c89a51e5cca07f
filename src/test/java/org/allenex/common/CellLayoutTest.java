/*
 * Round-trips the cell and request formats written by IndexCellWrapper and LemonRequestWrapper:
 * count cells with a failure flag, score lists, entity-key lists, start-key cells and paging-query
 * hints. It also checks that the resolvers return null, rather than throwing, for bytes they
 * cannot read.
 */
package org.allenex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.allenex.client.LemonQuery;
import org.allenex.filter.ListKeysFilter;
import org.allenex.filter.PagingQueryFilter;
import org.junit.Test;

public class CellLayoutTest {

    @Test
    public void indexCellsReadBackAsBuilt() {
        IndexCellWrapper.CountBuilder counts = IndexCellWrapper.countBuilder();
        counts.setCount(4, 10);
        // The three-argument form marks shard 9 as failed. Counts read back in the order they were
        // set, so index 0 is shard 4.
        counts.setCount(9, 0, true);
        counts.setRequestId(42L);
        List<IndexCellWrapper.Count> read = IndexCellWrapper.readCount(counts.build());
        assertEquals(Integer.valueOf(10), read.get(0).getCount());
        assertTrue(read.get(1).isFailed());

        Map<Integer, List<Long>> scores = new LinkedHashMap<>();
        scores.put(1, new ArrayList<>(Arrays.asList(11L)));
        scores.put(3, new ArrayList<>(Arrays.asList(33L)));
        IndexCellWrapper.ScoreListBuilder scoreList = new IndexCellWrapper.ScoreListBuilder(scores);
        scoreList.setRequestId(42L);
        Map<Integer, List<Long>> readScores = IndexCellWrapper.readScoreList(scoreList.build());
        // The score list does not keep the LinkedHashMap's insertion order: shard 3 reads back
        // before shard 1.
        assertEquals(Arrays.asList(3, 1), new ArrayList<>(readScores.keySet()));

        IndexCellWrapper.EntityKeysBuilder keys = IndexCellWrapper.entityKeysBuilder();
        // An empty key between two others survives, so each key's own length is kept rather than
        // being inferred from separators.
        keys.setKeys(new byte[][] {Bytes.toBytes("a"), new byte[0], Bytes.toBytes("ccc")});
        keys.setRequestId(42L);
        List<byte[]> readKeys = IndexCellWrapper.readEntityKeys(keys.build());
        assertEquals(Arrays.asList("a", "", "ccc"), Arrays.asList(Bytes.toString(readKeys.get(0)),
                Bytes.toString(readKeys.get(1)), Bytes.toString(readKeys.get(2))));
        IndexCellWrapper.EntityKeysBuilder none = IndexCellWrapper.entityKeysBuilder();
        none.setRequestId(42L);
        // A builder given no keys reads back as an empty list, not null.
        assertTrue(IndexCellWrapper.readEntityKeys(none.build()).isEmpty());
    }

    @Test
    public void startKeysReadBackWithTheFirstShardPrefix() {
        TableName table = TableName.valueOf("t");
        Get get = LemonRequestWrapper.wrapGetStartKeysRequest();
        // Two regions split at "m"; the first one starts at the empty key.
        Cell cell = LemonRequestWrapper.wrapStartKeysCell(get, Arrays.asList(
                new HRegionInfo(table, new byte[0], Bytes.toBytes("m")),
                new HRegionInfo(table, Bytes.toBytes("m"), new byte[0])));
        List<byte[]> keys = LemonRequestWrapper.readStartKeys(Result.create(new Cell[] {cell}));
        // The first region's empty start key comes back as the FIRST_SHARD_PREFIX constant itself,
        // the same instance; later keys only equal their bytes.
        assertSame(LemonConstants.FIRST_SHARD_PREFIX, keys.get(0));
        assertArrayEquals(Bytes.toBytes("m"), keys.get(1));
        // A Result with no cells gives null, unlike readEntityKeys, which gives an empty list.
        assertNull(LemonRequestWrapper.readStartKeys(Result.create(new Cell[0])));
    }

    @Test
    public void requestsResolveFromWhatTheWrappersWrite() {
        LemonQuery query = LemonQuery.builder().setQuery("+a:1 b:2").setCaching(5).build();
        // The arguments are the query, row k, family f, query context id 77, start 10 and limit
        // 20. The hint is the first qualifier the Get holds in family f.
        Get paging = LemonRequestWrapper.wrapPagingQueryRequest(query, Bytes.toBytes("k"), Bytes.toBytes("f"), 77L, 10, 20, true);
        byte[] hint = paging.getFamilyMap().get(Bytes.toBytes("f")).first();
        LemonRequestWrapper.PagingQuery resolved = LemonRequestWrapper.resolvePagingQueryRequest(hint);
        assertEquals(77L, resolved.getQueryContextId());
        assertEquals(10, resolved.getStart());
        assertEquals(20, resolved.getLimit());
        // The query text comes back with its '+' and the space intact.
        assertEquals("+a:1 b:2", resolved.getQuery().getQuery());
        // The bare LEMON_HINT, with nothing after it, does not resolve to a query.
        assertNull(LemonRequestWrapper.resolveQueryRequest(LemonConstants.LEMON_HINT));

        // A single 0xff byte makes both filter resolvers return null.
        assertNull(ListKeysFilter.resolve(new byte[] {(byte) 0xff}));
        assertNull(PagingQueryFilter.resolve(new byte[] {(byte) 0xff}));
    }
}
