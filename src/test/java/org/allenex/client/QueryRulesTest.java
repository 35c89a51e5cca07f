/*
 * Checks the rules of the client query classes and of EntityKeySet. The IndexQuery and LemonQuery
 * builders must throw IllegalStateException on conflicting options, and must adjust caching as the
 * asserts show. Query equality has to take scoring and weighted count into account. A global page
 * range must be spread over shards, and count-only, failed and sampled results must list keys as
 * expected. Only the last test needs a running connection, which it opens on the LemonHBase stub.
 */
package org.allenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.hadoop.hbase.TableName;
import org.allenex.common.Bytes;
import org.allenex.common.Pair;
import org.allenex.ipc.LemonClient;
import org.allenex.stub.LemonHBase;
import org.junit.Test;

public class QueryRulesTest {

    /**
     * Passes only when building throws IllegalStateException. Any other exception propagates out
     * of the lambda and fails the test.
     */
    private static void refused(Supplier<?> build) {
        try {
            build.get();
            // fail throws AssertionError, which the IllegalStateException catch below does not
            // take, so a builder that accepts the options fails the test.
            fail("built");
        } catch (IllegalStateException expected) {
            // refused
        }
    }

    @Test
    public void buildersRefuseConflictingOptions() {
        refused(() -> IndexQuery.builder().setQuery("").build());
        // A weighted count and scoring cannot be combined, and neither can sampling with scoring
        // or sampling with candidates.
        refused(() -> IndexQuery.builder().setQuery("a:1").setWeightedCount("w").setScoring().build());
        refused(() -> IndexQuery.builder().setQuery("a:1").setSampling().setScoring().build());
        refused(() -> IndexQuery.builder().setQuery("a:1").setSampling()
                .setCandidates(Arrays.asList(Bytes.toBytes("r"))).build());
        // LemonQuery refuses count-only together with a caching value, although IndexQuery accepts
        // the same pair below and just zeroes the caching.
        refused(() -> LemonQuery.builder().setQuery("a:1").setCountOnly().setCaching(5).build());
        refused(() -> LemonQuery.builder().setQuery("a:1").setWeightedCount("w").addFamily(Bytes.toBytes("f")).build());

        // A negative caching is not refused; it comes back as 32.
        assertEquals(32, IndexQuery.builder().setQuery("a:1").setCaching(-5).build().getCaching());
        assertEquals(0, IndexQuery.builder().setQuery("a:1").setCountOnly().setCaching(5).build().getCaching());
        // With candidates, caching becomes the number of candidates: two rows give 2.
        assertEquals(2, IndexQuery.builder().setQuery("a:1")
                .setCandidates(Arrays.asList(Bytes.toBytes("r1"), Bytes.toBytes("r2"))).build().getCaching());
    }

    @Test
    public void queriesThatScoreOrWeighDifferentlyDiffer() {
        IndexQuery plain = IndexQuery.builder().setQuery("a:1").build();
        // Two separate builds with the same text are equal, so equality is by value and not by
        // identity.
        assertEquals(plain, IndexQuery.builder().setQuery("a:1").build());
        assertNotEquals(plain, IndexQuery.builder().setQuery("a:1").setScoring().build());
        assertNotEquals(plain, IndexQuery.builder().setQuery("a:1").setWeightedCount("w").build());
    }

    @Test
    public void pagingMapsTheGlobalRangeOntoShardsInResultOrder() {
        // Shard 7 holds 3 results at global positions 0 to 2, shard -2 holds none, and shard 5
        // holds 4 at positions 3 to 6, in the order they were added.
        EntityKeySet.Builder builder = EntityKeySet.builder().setShards(3)
                .addShardCount(7, 3).addShardCount(-2, 0).addShardCount(5, 4);
        EntityKeySet keys = builder.setQuery(IndexQuery.builder().setQuery("a:1").setCountOnly().build()).build();

        List<String> pages = new ArrayList<>();
        // The expected pages cover positions 2 to 5, which is four results. Shard 7 gives offset 2
        // for 1 result and shard 5 gives offset 0 for 3, so 6 acts here as the end of the range.
        // The empty shard gets no entry, and shards keep their insertion order, not numeric order.
        for (Pair<Integer, Pair<Integer, Integer>> p : keys.assignPagingQuery(2, 6)) {
            // Each page is written as shard@offset+length.
            pages.add(p.getKey() + "@" + p.getValue().getKey() + "+" + p.getValue().getValue());
        }
        assertEquals(Arrays.asList("7@2+1", "5@0+3"), pages);

        // Both halves are negative, so the test shows that the encoding keeps the sign of each
        // one.
        Pair<Integer, Integer> decoded = EntityKeySet.decodeEntityID(EntityKeySet.encodeEntityID(-3, -7));
        assertEquals(Integer.valueOf(-3), decoded.getKey());
        assertEquals(Integer.valueOf(-7), decoded.getValue());
    }

    @Test
    public void countOnlyAndFailedResultsListNoKeys() {
        EntityKeySet countOnly = EntityKeySet.builder().setShards(1).setCount(3)
                .setQuery(IndexQuery.builder().setQuery("a:1").setCountOnly().build()).build();
        // A count-only result has no keys: listKeys gives a list that is not accepted and is
        // empty, and iterating the set itself yields nothing.
        assertFalse(countOnly.listKeys().isAccept());
        assertFalse(countOnly.listKeys().iterator().hasNext());
        assertFalse(countOnly.iterator().hasNext());

        EntityKeySet failed = EntityKeySet.failureResult("down", new java.io.IOException("down"));
        assertFalse(failed.isAccept());
        // A failure result is not accepted, but its key list is accepted and empty, so callers can
        // iterate it without checking for failure first.
        assertTrue(failed.listKeys().isAccept());
        assertEquals(0, failed.listKeys().size());
    }

    @Test
    public void samplingListsKeysUpToTheEndOfTheCachedKeys() throws Exception {
        // try-with-resources closes the connection even when an assert fails. The LemonClient
        // shares the connection's HConnection rather than opening its own.
        try (Connection connection = ConnectionFactory.createConnection(LemonHBase.start())) {
            // Count is 10, but only three keys are cached, and listing stops at the last cached
            // key.
            EntityKeySet sampled = EntityKeySet.builder().setCount(10)
                    .setQuery(IndexQuery.builder().setQuery("a:1").setSampling().setCaching(3).build())
                    .setCachedKeys(Arrays.asList(Bytes.toBytes("k1"), Bytes.toBytes("k2"), Bytes.toBytes("k3")))
                    .setClient(new LemonClient(TableName.valueOf("sampled"), connection.getHConnection())).build();

            // Here the second argument is a length counted from a zero-based start: start 2 length
            // 2 reaches only k3, because the cached keys end there.
            KeyList keys = sampled.listKeys(2, 2);
            assertEquals(1, keys.size());
            assertEquals("k3", Bytes.toString(keys.iterator().next()));
            assertEquals(Arrays.asList("k2", "k3"), IndexServiceTest.keys(sampled.listKeys(1, 5)));
            // A start past the last cached key gives an empty list rather than an error.
            assertEquals(Arrays.asList(), IndexServiceTest.keys(sampled.listKeys(4, 2)));
            // Iterating the sampled set yields every cached key in order.
            assertEquals(Arrays.asList("k1", "k2", "k3"), IndexServiceTest.keys(sampled));
        }
    }
}
