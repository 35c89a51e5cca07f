/*
 * Checks the descriptor that IndexHelper.enableAutoIndex writes. It must set the enabled flags and
 * region count on the table descriptor and store the index descriptors as JSON. JsonConverter must
 * read that JSON back to equal descriptors with the same column name classes, the same built-in
 * extractor instances and a user extractor class. Stopword matching by byte content and refusal of
 * an empty descriptor list are checked as well.
 */
package org.allenex.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.allenex.client.IndexHelper;
import org.allenex.common.Bytes;
import org.allenex.json.JsonConverter;
import org.junit.Test;

public class IndexDescriptorTest {

    /** An extractor of the user's own, read back through its no-argument constructor. */
    public static class UpperCaseExtractor implements TermExtractor {
        public String getFieldName(Cell cell) {
            return "upper";
        }

        public String getFieldValue(Cell cell) {
            // The value is read through offset and length because a cell's value array can hold
            // more than the value, as a KeyValue's array does.
            return Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()).toUpperCase();
        }
    }

    @Test
    public void enableAutoIndexStoresDescriptorsThatReadBackAsWritten() {
        Map<TermExtractor, List<String>> special = new HashMap<>();
        // The special map sends the qualifier "attrs" to the map extractor instead of the index's
        // array extractor.
        special.put(TermExtractor.NAME_MAP_VALUE_EXTRACTOR, new ArrayList<>(Arrays.asList("attrs")));
        // There is one descriptor per ColumnName kind: three use built-in extractors and the last
        // uses the user class.
        List<BitmapIndexDescriptor> indexes = Arrays.asList(
                BitmapIndexDescriptor.builder().setColumnName(ExplicitColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("city")))
                        .setTermExtractor(TermExtractor.NAME_VALUE_EXTRACTOR).build(),
                BitmapIndexDescriptor.builder().setColumnName(FamilyOnlyName.valueOf(Bytes.toBytes("tags")))
                        .setTermExtractor(TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR).setSpecialExtractorColumns(special).build(),
                BitmapIndexDescriptor.builder().setColumnName(PrefixColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("attr_")))
                        .setTermExtractor(TermExtractor.NAME_JSONATTRIBUTE_VALUE_EXTRACTOR).build(),
                BitmapIndexDescriptor.builder().setColumnName(KeyOnlyName.KEY_ONLY_NAME)
                        .setTermExtractor(UpperCaseExtractor.class).build());
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("entity"));

        // The region count 4 is stored as the string "4".
        IndexHelper.enableAutoIndex(desc, 4, indexes);

        assertEquals("true", desc.getValue("lemon.index.enabled"));
        assertEquals("true", desc.getValue("lemon.autoindex.enabled"));
        assertEquals("4", desc.getValue("lemon.index.regions"));
        List<BitmapIndexDescriptor> read = JsonConverter.readIndexesFromJSON(desc.getValue("lemon.index.meta"));
        assertEquals(indexes, read);
        for (int i = 0; i < indexes.size(); i++) {
            // List equality alone might not show that each name kept its concrete class, so the
            // classes are compared too.
            assertSame(indexes.get(i).getColumnName().getClass(), read.get(i).getColumnName().getClass());
        }
        // The first three built-in extractors read back as the very same constants. The fourth is
        // a new instance, so only its type is checked.
        for (int i = 0; i < 3; i++) {
            assertSame(indexes.get(i).getExtractor(), read.get(i).getExtractor());
        }
        assertTrue(read.get(3).getExtractor() instanceof UpperCaseExtractor);
        assertSame(TermExtractor.NAME_MAP_VALUE_EXTRACTOR,
                read.get(1).getSpecialExtractorColumnsMap().keySet().iterator().next());
    }

    @Test
    public void stopwordsMatchByTheirBytes() {
        ColumnValues.DynamicValuesWithStopwords values = ColumnValues.dynamicValuesWithStopwords(
                Arrays.asList(Bytes.toBytes("the"), Bytes.toBytes("a")));

        // A separately created array "the" is found, so stopwords match by content, not by array
        // identity.
        assertTrue(values.contains(Bytes.toBytes("the")));
        assertFalse(values.contains(Bytes.toBytes("cat")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void enableAutoIndexRefusesAnEmptyDescriptorList() {
        // This overload takes the string "a,b" in place of a region count; an empty descriptor
        // list still throws IllegalArgumentException.
        IndexHelper.enableAutoIndex(new HTableDescriptor(TableName.valueOf("entity")), "a,b", Collections.emptyList());
    }
}
