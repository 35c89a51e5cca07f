/*
 * Models which values a column can hold, tagged with a Cardinality: boolean, a fixed enumeration,
 * open-ended dynamic values, or dynamic values minus a set of stopwords. The private constructor
 * limits subclasses to classes nested here, of which there are four. Callers obtain instances
 * through the static factories, which hand out shared singletons for the boolean and dynamic kinds
 * and new objects for the enumeration and stopword kinds. Base equality needs the same class and
 * cardinality, so any two DynamicValues or any two BooleanValue instances are equal. The two
 * subclasses that carry data add content checks on top.
 */
package org.allenex.index;

import com.google.common.collect.ImmutableSortedMultiset;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Specify the values stored in a column.
 */
public abstract class ColumnValues {
    /**
     * Each constant pairs a numeric id with a single byte taken from its char.
     */
    public static enum Cardinality {
        BOOLEAN(0, 'B'),
        ENUM(1, 'E'),
        DYNAMIC(2, 'D'),
        DYNAMIC_WITH_STOPWORDS(3, 'S');
        private int id;
        private byte value;
        Cardinality(int id, char value) {
            this.id = id;
            this.value = (byte)value;
        }
        public int getID() {
            return this.id;
        }
        public byte getValue() {
            return this.value;
        }
    }

    /**
     * Created once at class load. booleanValue() and dynamicValues() return these same objects.
     */
    public static final ColumnValues BOOLEAN_VALUE = new BooleanValue();
    public static final ColumnValues DYNAMIC_VALUES = new DynamicValues();

    private Cardinality cardinality;

    private ColumnValues(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public static EnumerableValues enumerableValues(List<String> values) {
        // Null or empty lists are rejected, so an enumeration always has at least one value.
        if(values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty Value list");
        }
        // Each string becomes its UTF-8 bytes, and the caller's list is not kept.
        List<byte[]> copyValues = values.stream().map(s -> Bytes.toBytes(s)).collect(Collectors.toList());

        return new EnumerableValues(copyValues);
    }

    public static ColumnValues booleanValue() {
        return BOOLEAN_VALUE;
    }

    public static ColumnValues dynamicValues() {
        return DYNAMIC_VALUES;
    }

    public static DynamicValuesWithStopwords dynamicValuesWithStopwords(List<byte[]> stopwords) {
        // The stopword kind likewise needs at least one stopword.
        if(stopwords == null || stopwords.size() == 0) {
            throw new IllegalArgumentException("Empty stopwords list");
        }
        // Ordered by content, so arrays with the same bytes count as one stopword.
        Set<byte[]> copyValues = ImmutableSortedSet.copyOf(Bytes.BYTES_COMPARATOR, stopwords);

        return new DynamicValuesWithStopwords(copyValues);
    }

    public static class EnumerableValues extends ColumnValues {
        private List<byte[]> values;
        private EnumerableValues(List<byte[]> values) {
            super(Cardinality.ENUM);
            this.values = values;
        }

        public List<byte[]> getValues() {
            return values;
        }

        /**
         * Lists holding the same values, by their bytes, in a different order compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if(!super.equals(o)) return false;
            EnumerableValues that = (EnumerableValues) o;
            // Compares the values as sorted multisets by byte content, so duplicates count:
            // ["a","a"] differs from ["a"], while ["a","b"] equals ["b","a"].
            return ImmutableSortedMultiset.copyOf(Bytes.BYTES_COMPARATOR, values)
                    .equals(ImmutableSortedMultiset.copyOf(Bytes.BYTES_COMPARATOR, that.values));
        }

        @Override
        public int hashCode() {
            // Sums the content hashes so that order does not change the result, as equals
            // requires. The cardinality hash is folded in last.
            int result = 0;
            for(byte[] v : values) {
                result += Arrays.hashCode(v);
            }
            return 31 * result + super.hashCode();
        }

        @Override
        public String toString() {
            return "EnumerableValues with " + values.size() + " values";
        }
    }

    public static class DynamicValues extends ColumnValues {

        private DynamicValues() {
            super(Cardinality.DYNAMIC);
        }

        @Override
        public String toString() {
            return "DynamicValues";
        }
    }

    public static class BooleanValue extends ColumnValues {
        private BooleanValue() {
            super(Cardinality.BOOLEAN);
        }

        @Override
        public String toString() {
            return "BooleanValue";
        }
    }

    public static class DynamicValuesWithStopwords extends ColumnValues {
        private Set<byte[]> stopwords;

        private DynamicValuesWithStopwords(Set<byte[]> stopwords) {
            super(Cardinality.DYNAMIC_WITH_STOPWORDS);
            this.stopwords = stopwords;
        }

        public Set<byte[]> getStopwords() {
            return stopwords;
        }

        /**
         * Matches any array holding the same bytes as a stopword.
         */
        public boolean contains(byte[] value) {
            return stopwords.contains(value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if(!super.equals(o)) return false;
            DynamicValuesWithStopwords that = (DynamicValuesWithStopwords) o;
            return stopwords.equals(that.stopwords);
        }

        @Override
        public int hashCode() {
            // The same order-independent sum as in EnumerableValues.
            int result = 0;
            for(byte[] v : stopwords) {
                result += Arrays.hashCode(v);
            }
            return 31 * result + super.hashCode();
        }

        @Override
        public String toString() {
            return "DynamicValues with " + stopwords.size() + " stopwords";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnValues that = (ColumnValues) o;
        // Subclasses call this first, so a mismatch in class or cardinality ends their equals
        // before any content is compared.
        return cardinality == that.cardinality;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cardinality);
    }
}
