/*
 * Runs the index service client against an HBase started by LemonHBase. The tests cover the
 * connection's per-table client cache, indexing and unindexing of single requests and batches, and
 * the query options. Each test builds its own entity table through indexedTable, which splits the
 * inverted index table at the given keys and indexes row0 to row9 with fixed terms, so counts can
 * be worked out by hand. Every row has all:yes and price:i. color:red goes on rows divisible by 3,
 * and size:big on even rows. The static connection and admin are shared by every test and closed
 * once after all of them.
 */
package org.allenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;
import org.allenex.schema.Term;
import org.allenex.stub.LemonHBase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexServiceTest {
    private static Configuration conf;
    private static Connection connection;
    private static Admin admin;

    @BeforeClass
    public static void startHBase() throws Exception {
        // Both the shared connection and the second connection in the batch test connect with the
        // configuration returned here.
        conf = LemonHBase.start();
        connection = ConnectionFactory.createConnection(conf);
        admin = connection.getHConnection().getAdmin();
    }

    @AfterClass
    public static void close() throws Exception {
        admin.close();
        connection.close();
    }

    /** An entity table whose index table is split at the given keys, with rows row0 to row9 indexed. */
    private static IndexService indexedTable(String name, String splits) throws Exception {
        // Each test passes its own table name, because all tables share one HBase and these tests
        // do not drop them.
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
        desc.addFamily(new HColumnDescriptor("f"));
        // LemonTableTest shows the split string at work: "g,p" gave index regions starting at "",
        // g and p. So "row3,row6" asks for three index regions.
        IndexHelper.enableInvertedIndex(desc, splits);
        admin.createTable(desc);
        List<IndexRequest> batch = new ArrayList<>();
        IndexRequest.Builder b = IndexRequest.builder();
        for (int i = 0; i < 10; i++) {
            b.reset().setRow(Bytes.toBytes("row" + i))
                    .addTerm(Term.valueOf("all", "yes")).addTerm(Term.valueOf("price", "" + i));
            // For i = 6 both conditions hold, so row6 gets all:yes, price:6, color:red and
            // size:big. Overall, red marks rows 0, 3, 6 and 9, and big marks rows 0, 2, 4, 6 and
            // 8.
            if (i % 3 == 0) {
                b.addTerm(Term.valueOf("color", "red"));
            }
            if (i % 2 == 0) {
                b.addTerm(Term.valueOf("size", "big"));
            }
            batch.add(b.build());
        }
        IndexService index = connection.getIndex(desc.getTableName());
        // The setup batch must be accepted, or none of the counts below would mean anything.
        assertTrue(index.index(batch).isAccept());
        return index;
    }

    /**
     * With unindex true, the request removes the term from the row instead of adding it. The batch
     * test relies on this with size:big on row2.
     */
    private static IndexRequest request(String row, String field, String value, boolean unindex) {
        return IndexRequest.builder().setRow(Bytes.toBytes(row)).addTerm(Term.valueOf(field, value))
                .setUnindex(unindex).build();
    }

    private static IndexQuery.Builder query(String text) {
        return IndexQuery.builder().setQuery(text);
    }

    /**
     * Keys are turned into strings so that lists and sets of them compare by value; byte arrays
     * compare by identity.
     */
    static List<String> keys(Iterable<byte[]> keys) {
        List<String> list = new ArrayList<>();
        keys.forEach(k -> list.add(Bytes.toString(k)));
        return list;
    }

    /**
     * getIndex(table, true) returns the same cached client on each call, while getIndex(table)
     * builds a new one every time. Caching two tables gives two entries. clearCache(table) drops
     * one entry, and clearCache() drops the rest. close() also closes the wrapped HBase
     * connection. The test uses a connection of its own, so its cache starts empty and closing it
     * leaves the shared connection open.
     */
    @Test
    public void connectionHandsOutOneCachedClientPerTable() throws Exception {
        TableName table = TableName.valueOf("connect");
        LemonConnection conn = (LemonConnection) ConnectionFactory.createConnection(conf);
        IndexTable cached = (IndexTable) conn.getIndex(table, true);
        assertSame(cached.getClient(), ((IndexTable) conn.getIndex(table, true)).getClient());
        assertNotSame(cached.getClient(), ((IndexTable) conn.getIndex(table)).getClient());
        conn.getIndex(TableName.valueOf("connect2"), true);
        // The uncached getIndex call adds nothing, so only connect and connect2 are counted.
        assertEquals(2, conn.getCachedClients());
        conn.clearCache(table);
        assertEquals(1, conn.getCachedClients());
        conn.clearCache();
        assertEquals(0, conn.getCachedClients());
        conn.close();
        assertTrue(conn.getHConnection().isClosed());
    }

    @Test
    public void indexOneRowAndFindIt() throws Exception {
        // row42 is not among the ten setup rows, and city is none of their fields, so city:paris
        // can match only the row indexed next.
        IndexService index = indexedTable("single", "row5");
        assertTrue(index.index(request("row42", "city", "paris", false)).isAccept());

        EntityKeySet result = index.query(query("city:paris").build());
        assertTrue(result.isAccept());
        assertEquals(1, result.getCount());
        assertEquals(Arrays.asList("row42"), keys(result.listKeys()));

        // No index exists for not_indexed. The failure comes back inside the response, with
        // isAccept false and an exception attached, instead of being thrown.
        IndexResponse missing = connection.getIndex(TableName.valueOf("not_indexed"))
                .index(request("row1", "city", "paris", false));
        assertFalse(missing.isAccept());
        assertNotNull(missing.getException());
    }

    @Test
    public void batchIndexAndUnindexAcrossRegionsAndAfterTheRegionsChange() throws Exception {
        IndexService index = indexedTable("batch", "row3,row6");
        // Before the unindex, big marks rows 0, 2, 4, 6 and 8. Removing size:big from row2 leaves
        // 4.
        assertEquals(5, index.query(query("size:big").build()).getCount());

        assertTrue(index.index(Arrays.asList(request("row2", "size", "big", true))).isAccept());
        EntityKeySet big = index.query(query("size:big").build());
        assertEquals(4, big.getCount());
        assertFalse(big.listKeys().contains(Bytes.toBytes("row2")));

        // The index regions change as a split at row8 would change them (HBase's own split needs
        // protobuf 2.5 on the master, which protobuf-java 3 replaces here). Another connection
        // does it, so the client's region cache is stale for the next batch.
        TableName indexTable = LemonUtils.getInvertedIndexTableName(TableName.valueOf("batch"));
        // Deleting and recreating the index table also empties it. Afterwards only the late:yes
        // terms written below are in the index.
        try (org.apache.hadoop.hbase.client.Connection otherConnection =
                     org.apache.hadoop.hbase.client.ConnectionFactory.createConnection(conf);
             Admin other = otherConnection.getAdmin()) {
            other.disableTable(indexTable);
            other.deleteTable(indexTable);
            other.createTable(TableDescriptorBuilder.newBuilder(indexTable)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of(LemonConstants.INDEX_FAMILY)).build(),
                    new byte[][] {Bytes.toBytes("row3"), Bytes.toBytes("row6"), Bytes.toBytes("row8")});
        }
        List<IndexRequest> late = new ArrayList<>();
        for (int i = 5; i < 10; i++) {
            late.add(request("row" + i, "late", "yes", false));
        }
        // The client still holds the old three-region layout while the index table now has four
        // regions, yet the batch must be accepted. ShardServiceException's note describes how this
        // works: the client clears its cache and sends the records again.
        assertTrue(index.index(late).isAccept());

        // The query goes through a fresh getIndex call. It must find all five late rows, with no
        // failure shard reported.
        EntityKeySet result = connection.getIndex(TableName.valueOf("batch")).query(query("late:yes").build());
        assertEquals(5, result.getCount());
        assertNull(result.getFailureShard());
        assertEquals(new HashSet<>(Arrays.asList("row5", "row6", "row7", "row8", "row9")),
                new HashSet<>(keys(result.listKeys())));
    }

    @Test
    public void queryCountsScoresSamplesAndRestricts() throws Exception {
        IndexService index = indexedTable("query", "row3,row6");

        EntityKeySet all = index.query(query("all:yes").build());
        assertEquals(10, all.getCount());
        assertNull(all.getFailureShard());
        // all:yes is required and the four red rows 0, 3, 6 and 9 are excluded, which leaves 6.
        assertEquals(6, index.query(query("+all:yes -color:red").build()).getCount());
        // Without a +, the two clauses join as a union. Red rows 0, 3, 6, 9 together with big rows
        // 0, 2, 4, 6, 8 give 0, 2, 3, 4, 6, 8 and 9, which is 7.
        assertEquals(7, index.query(query("color:red size:big").build()).getCount());

        // A count-only query still reports the count of 10, but listKeys is not accepted because
        // no keys were kept.
        EntityKeySet countOnly = index.query(query("all:yes").setCountOnly().build());
        assertEquals(10, countOnly.getCount());
        assertFalse(countOnly.listKeys().isAccept());

        // Only rows 0 and 6 match both optional clauses, so with scoring they are the two keys
        // that listKeys(2) returns.
        EntityKeySet scored = index.query(query("+all:yes color:red size:big").setScoring().build());
        assertEquals(new HashSet<>(Arrays.asList("row0", "row6")), new HashSet<>(keys(scored.listKeys(2))));

        // The sample must be exactly the rows of one of the three index regions split at row3 and
        // row6, in key order. The count must equal the sample size.
        EntityKeySet sampled = index.query(query("all:yes").setSampling().setCaching(10).build());
        List<String> sample = keys(sampled.listKeys());
        assertEquals(sampled.getCount(), sample.size());
        assertTrue(Arrays.asList("[row0, row1, row2]", "[row3, row4, row5]", "[row6, row7, row8, row9]")
                .contains(sample.toString()));

        // Candidates restrict the match to the keys given. Of row1, row2 and row8, only the even
        // rows 2 and 8 carry size:big.
        EntityKeySet candidates = index.query(query("size:big")
                .setCandidates(Arrays.asList(Bytes.toBytes("row1"), Bytes.toBytes("row2"), Bytes.toBytes("row8"))).build());
        assertEquals(2, candidates.getCount());
        assertEquals(new HashSet<>(Arrays.asList("row2", "row8")), new HashSet<>(keys(candidates.listKeys())));

        // A weighted count sums the price field over the matching rows instead of counting them.
        // The red rows 0, 3, 6 and 9 give 18.
        assertEquals(0 + 3 + 6 + 9, index.query(query("color:red").setWeightedCount("price").build()).getCount());
    }

    @Test
    public void listKeysPagesBeyondTheCachedIds() throws Exception {
        // With caching 3, only three ids come back with the query. Iterating the result itself
        // walks all ten keys. listKeys(4, 4) reads past the cache and returns positions 4 to 7 of
        // that same order.
        IndexService index = indexedTable("paging", "row3,row6");
        EntityKeySet result = index.query(query("all:yes").setCaching(3).build());

        List<String> every = keys(result);
        assertEquals(10, new HashSet<>(every).size());
        assertEquals(every.subList(0, 3), keys(result.listKeys()));
        assertEquals(every.subList(0, 2), keys(result.listKeys(2)));
        assertEquals(every.subList(4, 8), keys(result.listKeys(4, 4)));
    }
}
