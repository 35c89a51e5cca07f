/*
 * Describes a bitmap index on one column: the column name, the TermExtractor applied to its
 * values, and an optional map from extra extractors to lists of column names. Instances come from
 * the nested Builder, which requires a column name and an extractor and accepts the extractor map
 * only after a FamilyOnlyName column has been set. Equality looks at the extractor's class rather
 * than the instance, so descriptors whose other fields match but whose extractor objects differ
 * while sharing one class compare equal.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Used to define a bitmap index that can have a specific extractor for the indexing column.
 */
public class BitmapIndexDescriptor extends InvertedIndex {
    private ColumnName columnName;
    private TermExtractor extractor;
    /**
     * May stay null: the two-argument constructor leaves it unset, and build() passes whatever the
     * builder holds.
     */
    private Map<TermExtractor, List<String>> specialExtractorColumnsMap;
    /**
     * Filled only through its setter. Neither constructor nor the builder sets it, and equals and
     * hashCode ignore it.
     */
    private Map<String, TermExtractor> specialColumnExtractorMap;

    protected BitmapIndexDescriptor(ColumnName columnName, TermExtractor extractor) {
        super(IndexType.BITMAP);
        this.columnName = columnName;
        this.extractor = extractor;
    }

    protected BitmapIndexDescriptor(ColumnName columnName, TermExtractor extractor,
                                    Map<TermExtractor, List<String>> specialExtractorColumnsMap) {
        super(IndexType.BITMAP);
        this.columnName = columnName;
        this.extractor = extractor;
        this.specialExtractorColumnsMap = specialExtractorColumnsMap;
    }

    public ColumnName getColumnName() {
        return columnName;
    }

    public TermExtractor getExtractor() {
        return extractor;
    }

    public Map<TermExtractor, List<String>> getSpecialExtractorColumnsMap() {
        return specialExtractorColumnsMap;
    }

    public Map<String, TermExtractor> getSpecialColumnExtractorMap() {
        return specialColumnExtractorMap;
    }

    public void setSpecialExtractorColumnsMap(Map<TermExtractor, List<String>> specialExtractorColumnsMap) {
        this.specialExtractorColumnsMap = specialExtractorColumnsMap;
    }

    public void setSpecialColumnExtractorMap(Map<String, TermExtractor> specialColumnExtractorMap) {
        this.specialColumnExtractorMap = specialColumnExtractorMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BitmapIndexDescriptor that = (BitmapIndexDescriptor) o;
        // Two null special maps count as equal, but a null map and an empty map do not.
        return  Objects.equals(columnName, that.columnName) &&
                Objects.equals(extractor.getClass(), that.extractor.getClass()) &&
                Objects.equals(specialExtractorColumnsMap, that.specialExtractorColumnsMap);
    }

    @Override
    public int hashCode() {
        // Leaves out the special map, which keeps the hash consistent with equals: descriptors
        // that are equal always share a column name and an extractor class, and so share the hash.
        return Objects.hash(columnName, extractor.getClass());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends IndexBuilder<BitmapIndexDescriptor, Builder> {
        private ColumnName columnName;
        private TermExtractor extractor;
        private Map<TermExtractor, List<String>> specialExtractorColumnsMap;

        private Builder() {
            super(IndexType.BITMAP);
        }

        public Builder setColumnName(ColumnName columnName) {
            this.columnName = columnName;
            return getThis();
        }

        /**
         * Creates the extractor through the class's no-argument constructor. If that fails and no
         * extractor was set earlier, the checkState below throws IllegalStateException with a
         * message naming the class.
         */
        public Builder setTermExtractor(Class<? extends TermExtractor> customizedExtractor) {
            String msg = null;
            try {
                this.extractor = customizedExtractor.newInstance();
            } catch (InstantiationException e) {
                msg = "Instantiation exception for class " + customizedExtractor.getSimpleName();
            } catch (IllegalAccessException e) {
                msg = "Illegal access exception for class " + customizedExtractor.getSimpleName();
            }
            Preconditions.checkState(extractor != null, msg);
            return getThis();
        }

        public Builder setTermExtractor(TermExtractor extractor) {
            this.extractor = extractor;
            return getThis();
        }

        /**
         * throws {@link IllegalStateException} if columnName is not setup or the columnName is not FamilyOnlyName type
         */
        public Builder setSpecialExtractorColumns(Map<TermExtractor, List<String>> specialExtractorColumnsMap) {
            // Order matters: setColumnName must run first, and the column must be a
            // FamilyOnlyName, otherwise this throws IllegalStateException.
            Preconditions.checkState(columnName != null, "should setColumnName before addSpecialColumnExtractor");
            Preconditions.checkState(columnName instanceof FamilyOnlyName, "when columnName is FamilyOnlyName, " +
                    "can addSpecialColumnExtractor for partial column.");
            this.specialExtractorColumnsMap = specialExtractorColumnsMap;
            return getThis();
        }

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public BitmapIndexDescriptor build() {
            // A missing column name or extractor fails here with NullPointerException, while the
            // special map may be null.
            Preconditions.checkNotNull(columnName);
            Preconditions.checkNotNull(extractor);
            return new BitmapIndexDescriptor(columnName, extractor, specialExtractorColumnsMap);
        }
    }
}
