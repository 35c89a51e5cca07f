package org.allenex.schema;

import java.util.Objects;

import org.allenex.common.Bytes;

/**
 * A field and a value to index. It is stored as "field:value", the form a query clause names it by.
 */
public class Term {
    public static final char SEPARATOR = ':';

    private final String field;
    private final String value;

    private Term(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public static Term valueOf(String field, String value) {
        return new Term(field, value);
    }

    public String getField() {
        return field;
    }

    public byte[] toBytes() {
        return Bytes.toBytes(field + SEPARATOR + value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Term that = (Term) o;
        return Objects.equals(field, that.field) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, value);
    }
}
