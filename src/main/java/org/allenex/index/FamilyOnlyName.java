/*
 * Names a whole column family: any cell in that family matches whatever its qualifier, and both
 * qualifier checks always pass. Its serialized form is the magic byte followed by the family
 * bytes, with no length byte, because the family fills the rest.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;
import org.allenex.common.LemonUtils;

/**
 * Matching column names that only specify column family.
 * e.g. column_values:f1:1, column_values:f1:2 ... and so on.
 */
@ColumnNameType('F')
public class FamilyOnlyName extends ColumnName {

    // 1 MAGIC_CHAR
    public static final int OVERHEAD_SIZE = 1;
    /**
     * The base constructor rejects an empty family or one longer than 127 bytes. The qualifier
     * stays null.
     */
    private FamilyOnlyName(byte[] family) {
        super(family, null);
    }

    @Override
    public boolean match(Cell cell) {
        return LemonUtils.matchingFamily(cell, family);
    }

    @Override
    public boolean matchFamily(byte[] family) {
        if(family == null) return false;
        return Bytes.equals(this.family, family);
    }

    @Override
    public boolean matchQualifier(byte[] qualifier) {
        return true;
    }

    @Override
    public boolean matchQualifier(Cell cell) {
        return true;
    }

    @Override
    public byte[] asBytes() {
        int familyLength = family.length;
        ByteBuffer buffer = ByteBuffer.allocate(familyLength + OVERHEAD_SIZE);
        buffer.put(getMagicChar(FamilyOnlyName.class));
        buffer.put(family);
        return buffer.array();
    }

    public static FamilyOnlyName valueOf(byte[] family) {
        Preconditions.checkNotNull(family, "Family is empty");

        return new FamilyOnlyName(family);
    }

    /**
     * Takes every remaining byte as the family, so the buffer must already be positioned past the
     * magic byte that asBytes writes first.
     */
    public static FamilyOnlyName valueOf(ByteBuffer buffer) {
        Preconditions.checkNotNull(buffer, "Buffer is empty");
        Preconditions.checkArgument(buffer.remaining() > 0, "Illegal buffer");
        byte[] family = new byte[buffer.remaining()];
        buffer.get(family);

        return new FamilyOnlyName(family);
    }
}
