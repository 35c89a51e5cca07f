/*
 * Checks how the four ColumnName kinds match cells and qualifiers, and that each byte form reads
 * back to an equal name. Each byte form starts with a tag byte that the caller consumes before
 * calling valueOf.
 */
package org.allenex.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.KeyValue;
import org.allenex.common.Bytes;
import org.junit.Test;

public class ColumnNameTest {

    /**
     * Row and value are fixed; only family and qualifier vary between the cells.
     */
    private static KeyValue cell(String family, String qualifier) {
        return new KeyValue(Bytes.toBytes("r"), Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toBytes("v"));
    }

    @Test
    public void columnNamesMatchTheirCells() {
        ColumnName explicit = ExplicitColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("ab"));
        assertTrue(explicit.match(cell("f", "ab")));
        // An explicit name needs the exact qualifier, so a longer qualifier with the same start
        // does not match.
        assertFalse(explicit.match(cell("f", "abc")));
        assertFalse(explicit.match(cell("g", "ab")));

        ColumnName prefix = PrefixColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("ab"));
        assertTrue(prefix.match(cell("f", "abc")));
        // A qualifier shorter than the prefix does not match, whether checked through the cell or
        // through matchQualifier.
        assertFalse(prefix.match(cell("f", "a")));
        assertFalse(prefix.matchQualifier(Bytes.toBytes("a")));

        ColumnName family = FamilyOnlyName.valueOf(Bytes.toBytes("f"));
        assertTrue(family.match(cell("f", "anything")));
        assertFalse(family.match(cell("g", "anything")));
        // KEY_ONLY_NAME matches a cell of any family.
        assertTrue(KeyOnlyName.KEY_ONLY_NAME.match(cell("g", "anything")));
    }

    @Test
    public void columnNamesReadBackFromTheirBytes() {
        ExplicitColumnName explicit = ExplicitColumnName.valueOf(Bytes.toBytes("fam"), Bytes.toBytes("q1"));
        ByteBuffer bytes = ByteBuffer.wrap(explicit.asBytes());
        // Reading the tag advances the buffer, so valueOf starts at the family bytes that follow.
        // Calling valueOf without this read would see the tag as data.
        assertEquals('E', bytes.get());
        assertEquals(explicit, ExplicitColumnName.valueOf(bytes));

        ByteBuffer family = ByteBuffer.wrap(FamilyOnlyName.valueOf(Bytes.toBytes("fam")).asBytes());
        assertEquals('F', family.get());
        assertEquals(FamilyOnlyName.valueOf(Bytes.toBytes("fam")), FamilyOnlyName.valueOf(family));

        ByteBuffer key = ByteBuffer.wrap(KeyOnlyName.KEY_ONLY_NAME.asBytes());
        // The tag is skipped the same way, and valueOf returns the shared KEY_ONLY_NAME instance.
        key.get();
        assertSame(KeyOnlyName.KEY_ONLY_NAME, KeyOnlyName.valueOf(key));
    }

    @Test(expected = IllegalArgumentException.class)
    public void columnNamesRefuseOverlongFamilies() {
        // A family one byte over FAMILY_LIMIT is refused with IllegalArgumentException.
        ExplicitColumnName.valueOf(new byte[ColumnName.FAMILY_LIMIT + 1], Bytes.toBytes("q"));
    }
}
