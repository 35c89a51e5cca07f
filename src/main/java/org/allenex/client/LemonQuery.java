/*
 * Index query that can also name the columns to return, as a map from column family to qualifiers.
 * Its builder collects families and columns in byte-ordered maps and checks more strictly than the
 * base builder. Count-only and weighted-count queries fail when return columns are set, and
 * count-only also fails when caching is set. build reuses the inherited setters, then attaches the
 * builder's map.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;

public class LemonQuery extends IndexQuery {

    /**
     * Family to qualifiers: addFamily stores a null set, addColumn a non-null one.
     */
    private Map<byte[], NavigableSet<byte[]>> familyMap;

    LemonQuery() {
    }

    void setFamilyMap(Map<byte[], NavigableSet<byte[]>> familyMap) {
        this.familyMap = familyMap;
    }

    public Map<byte[], NavigableSet<byte[]>> getFamilyMap() {
        return familyMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LemonQuery that = (LemonQuery) o;
        // Adds the family map to the inherited comparison; super.equals has already checked the
        // class.
        return Objects.equals(familyMap, that.familyMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), familyMap);
    }

    public static LemonQuery.Builder builder() {
        return new LemonQuery.Builder();
    }

    public static class Builder extends IndexQuery.Builder<LemonQuery, LemonQuery.Builder> {

        /**
         * Sorted by byte content, so two arrays with equal bytes address the same family.
         */
        private Map<byte[], NavigableSet<byte[]>> familyMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);

        public LemonQuery.Builder addFamily(byte[] family) {
            // TreeMap.put on an existing key keeps the old key array, so removing first makes the
            // given array the stored key; any qualifiers added earlier for this family are
            // discarded.
            familyMap.remove(family);
            familyMap.put(family, null);
            return this;
        }

        public LemonQuery.Builder addColumn(byte[] family, byte[] qualifier) {
            // Reuses the family's set when one exists; after addFamily the value is null, so a new
            // set replaces that null entry.
            NavigableSet<byte[]> set = familyMap.get(family);
            if (set == null) {
                set = new TreeSet<>(Bytes.BYTES_COMPARATOR);
            }
            byte[] q = qualifier;
            // addColumn(f, null) and addColumn(f, an empty array) therefore add the same single
            // qualifier.
            if (q == null) {
                q = HConstants.EMPTY_BYTE_ARRAY;
            }
            set.add(q);
            familyMap.put(family, set);
            return this;
        }

        @Override
        public LemonQuery build() {
            Preconditions.checkState(!StringUtils.isEmpty(this.query), "Condition should not be empty");
            if (countOnly) {
                // Fails instead of warning. Builder.setCandidates sets caching to the list size,
                // so a count-only query with 3 candidates has caching 3 and throws
                // IllegalStateException.
                Preconditions.checkState(caching == 0, "Caching should not be set for count only query");
                Preconditions.checkState(familyMap.isEmpty(), "Return columns should not be set for count only query");
            }

            if (weightedCount != null) {
                Preconditions.checkState(!StringUtils.isEmpty(weightedCount), "weightedCount should not be empty");
                Preconditions.checkState(!countOnly, "countOnly can't be set When weightedCount is set");
                Preconditions.checkState(!scoring, "Scoring can't be set When weightedCount is set");
                Preconditions.checkState(!sampling, "Sampling can't be set When weightedCount is set");
                // Weighted count also forbids return columns.
                Preconditions.checkState(familyMap.isEmpty(), "Return columns should not be set for weighted count query");
            }

            if (candidates != null) {
                Preconditions.checkState(candidates.size() > 0, "candidates could not be empty");
                Preconditions.checkState(candidates.size() > 0 && !sampling, "candidates query could not be sampling");
            }

            Preconditions.checkState(!sampling || !scoring, "scoring query could not be sampling");
            LemonQuery lq = new LemonQuery();
            // Here setCaching runs after setCandidates, so an explicit caching survives: 5
            // candidates and then setCaching(100) gives 100.
            lq.setQuery(query).setCountOnly(countOnly)
                    .setSampling(sampling).setScoring(scoring)
                    .setCandidates(candidates)
                    .setInterestTerms(interestTerms)
                    .setCaching(caching)
                    .setWeightedCount(weightedCount);
            // Attaches the builder's own map instance; query and builder share it until reset
            // installs a new one.
            lq.setFamilyMap(familyMap);
            return lq;
        }

        @Override
        public LemonQuery.Builder reset() {
            super.reset();
            // a fresh map, since the previous one is held by already built queries
            familyMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
            return getThis();
        }
    }
}
