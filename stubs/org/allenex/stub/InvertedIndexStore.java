package org.allenex.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the index service's server: the in-memory inverted index of each index table.
 * A shard (a region of the index table) holds the rows in its key range. A row's entity id is its
 * place in the order rows were first indexed, so the ids of a shard rise in that order, and a
 * split leaves every row its id.
 */
final class InvertedIndexStore {
    private static final Map<TableName, InvertedIndexStore> STORES = new ConcurrentHashMap<>();

    private final NavigableMap<byte[], Entry> rows = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    private final List<byte[]> rowsById = new ArrayList<>();

    static InvertedIndexStore of(TableName indexTable) {
        return STORES.computeIfAbsent(indexTable, t -> new InvertedIndexStore());
    }

    static void drop(TableName indexTable) {
        STORES.remove(indexTable);
    }

    /**
     * Adds the terms to the row's, or takes them away when unindex is set.
     */
    synchronized void index(byte[] row, Collection<String> terms, boolean unindex) {
        Entry entry = rows.get(row);
        if (entry == null) {
            if (unindex) {
                return;
            }
            entry = new Entry(rowsById.size());
            rows.put(row, entry);
            rowsById.add(row);
        }
        if (unindex) {
            entry.terms.removeAll(terms);
        } else {
            entry.terms.addAll(terms);
        }
    }

    synchronized byte[] row(int id) {
        return rowsById.get(id);
    }

    /**
     * The rows of the shard that match the condition, in ascending id order.
     */
    synchronized List<Match> match(RegionInfo shard, Condition condition) {
        byte[] end = shard.getEndKey();
        NavigableMap<byte[], Entry> range = end.length == 0
                ? rows.tailMap(shard.getStartKey(), true)
                : rows.subMap(shard.getStartKey(), true, end, false);
        List<Match> matches = new ArrayList<>();
        for (Map.Entry<byte[], Entry> e : range.entrySet()) {
            int score = condition.score(e.getKey(), e.getValue().terms);
            if (score >= 0) {
                matches.add(new Match(e.getValue().id, e.getKey(), score, condition.weight(e.getValue().terms)));
            }
        }
        matches.sort(Comparator.comparingInt(m -> m.id));
        return matches;
    }

    private static final class Entry {
        private final int id;
        private final Set<String> terms = new HashSet<>();

        private Entry(int id) {
            this.id = id;
        }
    }

    static final class Match {
        final int id;
        final byte[] row;
        final int score;
        final int weight;

        private Match(int id, byte[] row, int score, int weight) {
            this.id = id;
            this.row = row;
            this.score = score;
            this.weight = weight;
        }
    }
}
