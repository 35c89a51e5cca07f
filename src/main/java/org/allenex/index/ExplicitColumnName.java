/*
 * Names one exact column by family and qualifier and matches cells on both. It serializes as the
 * magic byte, a one-byte family length, the family, then the qualifier. The byte-array factory
 * copies its inputs, while the buffer factory parses what follows the magic byte in that layout.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;
import org.allenex.common.LemonUtils;

/**
 * Specify the column with complete definition of column family and qualifier.
 */
@ColumnNameType('E')
public class ExplicitColumnName extends ColumnName {
    /**
     * Resolved through the registry during class initialization. An annotation value not
     * registered to this class makes initialization fail.
     */
    public static final byte MAGIC_CHAR = getMagicChar(ExplicitColumnName.class);
    // 1 MAGIC_CHAR + 1 byte for encoding the length of family.
    public static final int OVERHEAD_SIZE = 2;

    protected ExplicitColumnName(byte[] family, byte[] qualifier) {
        super(family, qualifier);
    }

    public static ExplicitColumnName valueOf(byte[] family, byte[] qualifier) {
        // Both parts are required here, although the base constructor would accept a null one.
        if(family == null || qualifier == null || family.length == 0 || qualifier.length == 0) {
            throw new IllegalArgumentException("Empty input bytes for building ExplicitColumnName");
        }

        byte[] familyCopy = new byte[family.length];
        byte[] qualifierCopy = new byte[qualifier.length];
        System.arraycopy(family, 0, familyCopy, 0, family.length);
        System.arraycopy(qualifier, 0, qualifierCopy, 0, qualifier.length);
        return new ExplicitColumnName(familyCopy, qualifierCopy);
    }

    public static ExplicitColumnName valueOf(ByteBuffer buffer) {
        Preconditions.checkNotNull(buffer, "Buffer is empty");
        Preconditions.checkArgument(buffer.remaining() > 0, "Illegal buffer");
        // Reads a signed length byte. asBytes can only write 1 to 127, since the constructor caps
        // the family at 127 bytes.
        byte familyLength = buffer.get();
        byte[] family = new byte[familyLength];
        buffer.get(family);

        // All remaining bytes form the qualifier. If none are left, the constructor rejects it as
        // an empty qualifier.
        byte[] qualifier = new byte[buffer.remaining()];
        buffer.get(qualifier);

        return new ExplicitColumnName(family, qualifier);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) { return true; }
        // Only another ExplicitColumnName, or a subclass of it, can be equal, and only when both
        // family and qualifier bytes match.
        if(!(o instanceof ExplicitColumnName)) { return false; }
        ExplicitColumnName that = (ExplicitColumnName)o;
        return Arrays.equals(family, that.family) && Arrays.equals(qualifier, that.qualifier);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(family);
        result = 31 * result + Arrays.hashCode(qualifier);
        return result;
    }

    @Override
    public byte[] getFamily() {
        return family;
    }

    @Override
    public byte[] getQualifier() {
        return qualifier;
    }

    @Override
    public boolean match(Cell cell) {
        if(!LemonUtils.matchingFamily(cell, family)) {
            return false;
        }

        if(!LemonUtils.matchingQualifier(cell, qualifier)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean matchFamily(byte[] family) {
        if(family == null) return false;
        return Bytes.equals(this.family, family);
    }

    @Override
    public boolean matchQualifier(byte[] qualifier) {
        if(qualifier == null) return false;
        return Bytes.equals(this.qualifier, qualifier);
    }

    @Override
    public boolean matchQualifier(Cell cell) {
        if(cell == null) return false;
        return LemonUtils.matchingQualifier(cell, qualifier);
    }

    @Override
    public byte[] asBytes() {
        int familyLength = family.length;
        int qualifierLength = qualifier.length;
        // Example: family "cf" and qualifier "q1" give a 6-byte array: the magic byte, 2, 'c',
        // 'f', 'q', '1'.
        ByteBuffer buffer = ByteBuffer.allocate(familyLength + qualifierLength + OVERHEAD_SIZE);
        buffer.put(getMagicChar(ExplicitColumnName.class));
        // The cast loses nothing, because the family is at most 127 bytes.
        buffer.put((byte)family.length);
        buffer.put(family);
        buffer.put(qualifier);
        return buffer.array();
    }
}
