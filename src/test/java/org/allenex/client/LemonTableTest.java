/*
 * Runs LemonTable, LemonTableUtils and IndexHelper against an HBase started by LemonHBase.
 * descriptor gives tables the families d and t. people then enables auto indexing, with d:city
 * indexed by value and the t family as JSON arrays. It splits the entity table at p5 and puts rows
 * p0 to p9, so matches can be counted: even rows are in paris and odd rows in rome. Rows divisible
 * by 3 list java and go, and the others list java alone. The tests cover index table setup,
 * queries that name columns or families, paging past the caching, batch queries, and how
 * updateIndexDescriptor merges descriptors into the stored lemon.index.meta JSON. The shared
 * Connection, its HBase connection and the Admin are opened once and closed after all tests.
 */
package org.allenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;
import org.allenex.exceptions.ActionException;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.KeyOnlyName;
import org.allenex.index.TermExtractor;
import org.allenex.json.JsonConverter;
import org.allenex.stub.LemonHBase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LemonTableTest {
    private static final byte[] D = Bytes.toBytes("d");
    private static final byte[] T = Bytes.toBytes("t");

    private static Connection connection;
    private static org.apache.hadoop.hbase.client.Connection hbase;
    private static Admin admin;

    @BeforeClass
    public static void startHBase() throws Exception {
        connection = ConnectionFactory.createConnection(LemonHBase.start());
        hbase = connection.getHConnection();
        admin = hbase.getAdmin();
    }

    @AfterClass
    public static void close() throws Exception {
        admin.close();
        connection.close();
    }

    private static BitmapIndexDescriptor index(ColumnName column, TermExtractor extractor) {
        return BitmapIndexDescriptor.builder().setColumnName(column).setTermExtractor(extractor).build();
    }

    /** d:city by name and value, the family t by JSON arrays. */
    private static List<BitmapIndexDescriptor> indexes() {
        return Arrays.asList(index(ExplicitColumnName.valueOf(D, Bytes.toBytes("city")), TermExtractor.NAME_VALUE_EXTRACTOR),
                index(FamilyOnlyName.valueOf(T), TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR));
    }

    private static HTableDescriptor descriptor(String name) {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
        desc.addFamily(new HColumnDescriptor(D));
        desc.addFamily(new HColumnDescriptor(T));
        return desc;
    }

    /**
     * Row p<i> gets d:city, d:name n<i> and t:langs. For example, p3 is rome, n3 and
     * ["java","go"], and p4 is paris, n4 and ["java"].
     */
    private static Put person(int i) {
        return new Put(Bytes.toBytes("p" + i))
                .addColumn(D, Bytes.toBytes("city"), Bytes.toBytes(i % 2 == 0 ? "paris" : "rome"))
                .addColumn(D, Bytes.toBytes("name"), Bytes.toBytes("n" + i))
                .addColumn(T, Bytes.toBytes("langs"), Bytes.toBytes(i % 3 == 0 ? "[\"java\",\"go\"]" : "[\"java\"]"));
    }

    /** A table of two regions set up with enableAutoIndex, and people p0 to p9 put into it. */
    private static TableName people(String name) throws Exception {
        HTableDescriptor desc = descriptor(name);
        // The setup test confirms that 3 is the index region count. The p5 split divides the
        // entity table itself into two regions.
        IndexHelper.enableAutoIndex(desc, 3, indexes());
        admin.createTable(desc, new byte[][] {Bytes.toBytes("p5")});
        List<Put> puts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            puts.add(person(i));
        }
        try (Table table = hbase.getTable(desc.getTableName())) {
            table.put(puts);
        }
        return desc.getTableName();
    }

    private static LemonQuery.Builder query(String text) {
        return LemonQuery.builder().setQuery(text);
    }

    /**
     * Entries are keyed by row string, so results can be checked in any order. A repeated row
     * would keep only its last entry.
     */
    private static Map<String, Map<String, Map<String, String>>> byRow(List<EntityEntry> entries) {
        Map<String, Map<String, Map<String, String>>> rows = new HashMap<>();
        entries.forEach(e -> rows.put(Bytes.toString(e.getRow()), e.getColumns()));
        return rows;
    }

    /**
     * Builds, for a single family, the family-to-qualifier-to-value map that
     * EntityEntry.getColumns returns. The arguments alternate between qualifier and value.
     */
    private static Map<String, Map<String, String>> columns(String family, String... qualifiersAndValues) {
        Map<String, String> columns = new HashMap<>();
        for (int i = 0; i < qualifiersAndValues.length; i += 2) {
            columns.put(qualifiersAndValues[i], qualifiersAndValues[i + 1]);
        }
        return Collections.singletonMap(family, columns);
    }

    private static List<BitmapIndexDescriptor> meta(TableName table) throws Exception {
        return JsonConverter.readIndexesFromJSON(admin.getDescriptor(table).getValue("lemon.index.meta"));
    }

    /**
     * Three ways to size the index table are checked. A region count sets the number of regions. A
     * split string turns its keys into region start keys after the empty first one.
     * enableInvertedIndex takes a count.
     */
    @Test
    public void tablesSetUpForIndexingGetTheirIndexRegionsAndIndexPuts() throws Exception {
        HTableDescriptor byCount = descriptor("setup_count");
        IndexHelper.enableAutoIndex(byCount, 3, indexes());
        IndexHelper.enableUpdateIndex(byCount, true);
        IndexHelper.enableEntityIdCache(byCount, 100);
        IndexHelper.setCbcHashField(byCount, "uid:16");
        admin.createTable(byCount);
        assertEquals(3, admin.getRegions(LemonUtils.getInvertedIndexTableName(byCount.getTableName())).size());

        HTableDescriptor bySplits = descriptor("setup_splits");
        IndexHelper.enableAutoIndex(bySplits, "g,p", indexes());
        admin.createTable(bySplits);
        List<String> startKeys = new ArrayList<>();
        for (RegionInfo region : admin.getRegions(LemonUtils.getInvertedIndexTableName(bySplits.getTableName()))) {
            startKeys.add(Bytes.toString(region.getStartKey()));
        }
        assertEquals(Arrays.asList("", "g", "p"), startKeys);

        HTableDescriptor inverted = descriptor("setup_inverted");
        IndexHelper.enableInvertedIndex(inverted, 2);
        admin.createTable(inverted);
        assertEquals(2, admin.getRegions(LemonUtils.getInvertedIndexTableName(inverted.getTableName())).size());

        // Plain puts with no index call make p2 and p4 findable as city:paris through both
        // LemonTable and IndexService; p1 is in rome.
        try (Table table = hbase.getTable(bySplits.getTableName())) {
            table.put(Arrays.asList(person(1), person(2), person(4)));
            assertEquals(2, new LemonTable(table).query(query("city:paris").build()).getCount());
        }
        assertEquals(2, connection.getIndex(bySplits.getTableName()).query(IndexQuery.builder().setQuery("city:paris").build()).getCount());

        // uid:0 is refused with an IllegalStateException, and the earlier value uid:16 stays in
        // the descriptor.
        try {
            IndexHelper.setCbcHashField(byCount, "uid:0");
            fail("uid:0 was taken");
        } catch (IllegalStateException expected) {
            assertEquals("uid:16", byCount.getValue("lemon.cbc.hash.field"));
        }
    }

    @Test
    public void queryGivesTheCountAndRowsWithTheNamedColumns() throws Exception {
        TableName name = people("people_rows");
        // The first region's empty start key comes back as the FIRST_SHARD_PREFIX instance itself,
        // followed by p5.
        List<byte[]> startKeys = LemonTableUtils.getTableStartKeys(hbase, name);
        assertEquals(2, startKeys.size());
        assertSame(LemonConstants.FIRST_SHARD_PREFIX, startKeys.get(0));
        assertEquals("p5", Bytes.toString(startKeys.get(1)));
        LemonTable byName = new LemonTable(hbase, name, startKeys, LemonTableUtils.getDelegateFamily(hbase, name));

        // addColumn asks for d:name alone, so p4's entry holds only that column.
        ResultSet paris = byName.query(query("city:paris").addColumn(D, Bytes.toBytes("name")).build());
        assertEquals(5, paris.getCount());
        // Here the failure shard list is empty, whereas IndexServiceTest gets null from an
        // EntityKeySet.
        assertEquals(Collections.emptyList(), paris.getFailureShard());
        Map<String, Map<String, Map<String, String>>> rows = byRow(paris.listRows());
        assertEquals(new HashSet<>(Arrays.asList("p0", "p2", "p4", "p6", "p8")), rows.keySet());
        assertEquals(columns("d", "name", "n4"), rows.get("p4"));

        // A proxy counts close calls on a table handed to LemonTable, to check that LemonTable
        // leaves open any table it did not open.
        try (Table owned = hbase.getTable(name)) {
            int[] closes = {0};
            Table table = (Table) Proxy.newProxyInstance(Table.class.getClassLoader(), new Class<?>[] {Table.class},
                    (proxy, method, args) -> {
                        closes[0] += method.getName().equals("close") ? 1 : 0;
                        return method.invoke(owned, args);
                    });
            LemonTable wrapping = new LemonTable(table);
            // addFamily(T) returns the whole t family, and p3 lists java and go.
            ResultSet go = wrapping.query(query("langs:go").addFamily(T).build());
            assertEquals(columns("t", "langs", "[\"java\",\"go\"]"), byRow(go.listRows()).get("p3"));

            ResultSet rome = wrapping.query(query("city:rome").addFamily(D).build());
            // addFamily(D) returns every d column, so p5 shows both city and name.
            assertEquals(columns("d", "city", "rome", "name", "n5"), byRow(rome.listRows()).get("p5"));
            // rome matches p1, p3, p5, p7 and p9, so listRows(3, 2) from offset 3 returns the last
            // two.
            assertEquals(2, rome.listRows(3, 2).size());
            assertEquals("the caller's table was closed", 0, closes[0]);
        }

        // A table with no index set up answers with a zero count and empty row lists, not an
        // error. Null start keys are also accepted.
        HTableDescriptor plain = descriptor("people_plain");
        admin.createTable(plain);
        ResultSet none = new LemonTable(hbase, plain.getTableName(), null, D).query(query("city:paris").build());
        assertEquals(0, none.getCount());
        assertEquals(Collections.emptyList(), none.listRows());
        assertEquals(Collections.emptyList(), none.listRows(0, 2));

        // batchQuery returns one ResultSet per query, in order. langs:go matches p0, p3, p6 and
        // p9, and city:paris matches five rows. A query that names no columns or families returns
        // rows with an empty column map.
        List<ResultSet> batch = byName.batchQuery(Arrays.asList(query("langs:go").build(),
                query("city:paris").setCountOnly().build(), query("city:rome").build()));
        assertEquals(4, batch.get(0).getCount());
        assertEquals(5, batch.get(1).getCount());
        assertEquals(5, batch.get(2).getCount());
        assertEquals(Collections.emptyMap(), batch.get(2).listRows().get(0).getColumns());
    }

    @Test
    public void listRowsWalksEveryRowBeyondTheCaching() throws Exception {
        TableName name = people("people_paging");
        LemonTable table = new LemonTable(hbase, name, null, D);
        // With caching 3, only the first three rows come with the query. The loop pages from
        // offsets 0, 4 and 8, and the last page holds two rows.
        ResultSet java = table.query(query("langs:java").setCaching(3).addColumn(D, Bytes.toBytes("name")).build());
        assertEquals(10, java.getCount());

        List<EntityEntry> all = new ArrayList<>();
        for (int start = 0; start < java.getCount(); start += 4) {
            all.addAll(java.listRows(start, 4));
        }
        assertEquals(10, byRow(all).size());
        // listRows() with no arguments is the page already fetched, with the same rows and order
        // as offsets 0 to 2.
        assertEquals(java.listRows(), all.subList(0, 3));
        assertEquals(columns("d", "name", "n7"), byRow(all).get("p7"));
    }

    @Test
    public void updateIndexDescriptorMergesAndLaterPutsFollowIt() throws Exception {
        TableName name = people("people_update");
        LemonTable table = new LemonTable(hbase, name, null, D);
        // The stored list stays at two entries. The t:level descriptor becomes a special extractor
        // entry naming level on the t family index, and the d:city entry takes the JSON attribute
        // extractor.
        table.updateIndexDescriptor(admin, Arrays.asList(
                index(ExplicitColumnName.valueOf(T, Bytes.toBytes("level")), TermExtractor.NAME_VALUE_EXTRACTOR),
                index(ExplicitColumnName.valueOf(D, Bytes.toBytes("city")), TermExtractor.NAME_JSONATTRIBUTE_VALUE_EXTRACTOR)));

        List<BitmapIndexDescriptor> meta = meta(name);
        assertEquals(2, meta.size());
        assertEquals(Collections.singletonMap(TermExtractor.NAME_VALUE_EXTRACTOR, Arrays.asList("level")),
                meta.get(0).getSpecialExtractorColumnsMap());
        assertSame(TermExtractor.NAME_JSONATTRIBUTE_VALUE_EXTRACTOR, meta.get(1).getExtractor());

        try (Table entity = hbase.getTable(name)) {
            // d:city now goes through the JSON attribute extractor, so the value is written as the
            // JSON string "oslo" and matches city:oslo. t:level 5 matches level:5.
            entity.put(new Put(Bytes.toBytes("p10")).addColumn(D, Bytes.toBytes("city"), Bytes.toBytes("\"oslo\""))
                    .addColumn(T, Bytes.toBytes("level"), Bytes.toBytes("5")));
        }
        assertEquals(1, table.query(query("+city:oslo +level:5").build()).getCount());

        // A family index on d replaces the d:city entry, so there are still two entries. Every d
        // column is indexed from then on, so d:name zed on p11 matches name:zed.
        table.updateIndexDescriptor(admin, Arrays.asList(index(FamilyOnlyName.valueOf(D), TermExtractor.NAME_VALUE_EXTRACTOR)));
        meta = meta(name);
        assertEquals(2, meta.size());
        assertEquals(FamilyOnlyName.valueOf(D), meta.get(1).getColumnName());
        try (Table entity = hbase.getTable(name)) {
            entity.put(new Put(Bytes.toBytes("p11")).addColumn(D, Bytes.toBytes("name"), Bytes.toBytes("zed")));
        }
        assertEquals(1, table.query(query("name:zed").build()).getCount());

        // A key-only index is refused with an ActionException, and the stored meta stays exactly
        // as it was.
        try {
            table.updateIndexDescriptor(admin, Arrays.asList(index(KeyOnlyName.KEY_ONLY_NAME, TermExtractor.NAME_ONLY_EXTRACTOR)));
            fail("a key-only index was taken");
        } catch (ActionException expected) {
            assertEquals(meta, meta(name));
        }
    }
}
