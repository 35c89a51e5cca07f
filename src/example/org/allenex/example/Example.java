/*
 * Creates a people table with the families info and tags, sets it up for automatic bitmap
 * indexing, fills it with five rows and then queries it in two ways. The first way uses
 * IndexService: it indexes one extra row by hand, then runs a query that returns only entity keys
 * and a count. The second way uses LemonTable, built from the table's region start keys and
 * delegate family: it returns whole rows that match langs:java, one page at a time. Every handle
 * comes from one Connection, whose wrapped HBase connection also supplies the Admin and the Table.
 */
package org.allenex.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.allenex.client.Connection;
import org.allenex.client.ConnectionFactory;
import org.allenex.client.EntityKeySet;
import org.allenex.client.IndexHelper;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.client.IndexService;
import org.allenex.client.LemonQuery;
import org.allenex.client.LemonTable;
import org.allenex.client.LemonTableUtils;
import org.allenex.client.ResultSet;
import org.allenex.common.Bytes;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.TermExtractor;
import org.allenex.schema.Term;

/**
 * Indexes and queries a small table of people on the HBase that `mvn -q exec:exec@hbase` runs.
 */
public class Example {
    private static final TableName PEOPLE = TableName.valueOf("example_people");
    private static final byte[] INFO = Bytes.toBytes("info");
    private static final byte[] TAGS = Bytes.toBytes("tags");

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the Admin first and the Connection second, so the Admin taken
        // from the wrapped HBase connection never outlives that connection.
        try (Connection connection = ConnectionFactory.createConnection();
             Admin admin = connection.getHConnection().getAdmin()) {
            // HBase deletes only a disabled table. Dropping any table left from an earlier run
            // means each run starts from the same five rows.
            if (admin.tableExists(PEOPLE)) {
                admin.disableTable(PEOPLE);
                admin.deleteTable(PEOPLE);
            }
            HTableDescriptor desc = new HTableDescriptor(PEOPLE);
            desc.addFamily(new HColumnDescriptor(INFO));
            desc.addFamily(new HColumnDescriptor(TAGS));
            // info:city is indexed as city:<value>, every tags column as <qualifier>:<array element>.
            IndexHelper.enableAutoIndex(desc, 4, Arrays.asList(
                    BitmapIndexDescriptor.builder()
                            .setColumnName(ExplicitColumnName.valueOf(INFO, Bytes.toBytes("city")))
                            .setTermExtractor(TermExtractor.NAME_VALUE_EXTRACTOR).build(),
                    BitmapIndexDescriptor.builder()
                            .setColumnName(FamilyOnlyName.valueOf(TAGS))
                            .setTermExtractor(TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR).build()));
            // The index settings travel inside desc, so they are in place before the table is
            // created.
            admin.createTable(desc);

            // Each entry holds the row key, the city and the langs tags as a JSON array string.
            // With the array extractor, alice gets langs:java and langs:go, and bob gets only
            // langs:java.
            String[][] people = {
                    {"alice", "paris", "[\"java\",\"go\"]"},
                    {"bob", "rome", "[\"java\"]"},
                    {"carol", "paris", "[\"rust\"]"},
                    {"dave", "paris", "[\"java\",\"rust\"]"},
                    {"erin", "oslo", "[\"go\"]"}};
            try (Table table = connection.getHConnection().getTable(PEOPLE)) {
                for (String[] person : people) {
                    // These are plain HBase puts with no index call. Indexing them is left to the
                    // auto index set on the descriptor.
                    table.put(new Put(Bytes.toBytes(person[0]))
                            .addColumn(INFO, Bytes.toBytes("city"), Bytes.toBytes(person[1]))
                            .addColumn(TAGS, Bytes.toBytes("langs"), Bytes.toBytes(person[2])));
                }
            }

            IndexService index = connection.getIndex(PEOPLE);
            // frank has no row in the table. The request adds only his terms city:paris and
            // langs:java, in the same field:value form that a query clause names.
            IndexRequest frank = IndexRequest.builder().setRow(Bytes.toBytes("frank"))
                    .addTerm(Term.valueOf("city", "paris")).addTerm(Term.valueOf("langs", "java")).build();
            System.out.println("frank indexed by hand: " + index.index(frank).isAccept());

            // The + makes city:paris a required clause, as the + does in IndexServiceTest's
            // '+all:yes -color:red'.
            EntityKeySet inParis = index.query(IndexQuery.builder().setQuery("+city:paris langs:java").build());
            List<String> keys = new ArrayList<>();
            // listKeys yields byte arrays, so each key is turned into a String before printing.
            inParis.listKeys().forEach(k -> keys.add(Bytes.toString(k)));
            System.out.println("IndexService, +city:paris langs:java: count " + inParis.getCount() + ", keys " + keys);

            // LemonTableTest shows that the start key list has FIRST_SHARD_PREFIX in place of the
            // first region's empty key.
            LemonTable table = new LemonTable(connection.getHConnection(), PEOPLE,
                    LemonTableUtils.getTableStartKeys(connection.getHConnection(), PEOPLE),
                    LemonTableUtils.getDelegateFamily(connection.getHConnection(), PEOPLE));
            // With caching 2, listRows() gives only the first two rows fetched with the query, and
            // listRows(2, 2) reads up to two more rows from offset 2.
            ResultSet java = table.query(LemonQuery.builder().setQuery("langs:java").setCaching(2)
                    .addFamily(INFO).addFamily(TAGS).build());
            System.out.println("LemonTable, langs:java: count " + java.getCount() + ", first page:");
            java.listRows().forEach(row -> System.out.println("  " + row));
            System.out.println("second page:");
            java.listRows(2, 2).forEach(row -> System.out.println("  " + row));
        }
    }
}
