package org.allenex.index;

/**
 * Fuzzy Match for columns where fuzzy search is applied.
 */
public abstract class FuzzyColumnName extends ColumnName {
    /**
     * Both parts go to ColumnName, so each non-null part must be 1 to 127 bytes.
     */
    protected FuzzyColumnName(byte[] family, byte[] qualifier) {
        super(family, qualifier);
    }
}
