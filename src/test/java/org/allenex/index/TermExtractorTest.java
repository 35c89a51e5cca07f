/*
 * Feeds cells through the built-in extractors into one shared IndexRequest.Builder and checks the
 * resulting terms, in order, and their byte total. Malformed or empty JSON must add no term
 * without throwing, and an empty field name must be refused.
 */
package org.allenex.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.allenex.client.IndexRequest;
import org.allenex.common.Bytes;
import org.allenex.schema.Term;
import org.junit.Test;

public class TermExtractorTest {

    /**
     * Every cell has row r1 and family f. The qualifier becomes the term's field name.
     */
    private static KeyValue cell(String qualifier, String value) {
        return new KeyValue(Bytes.toBytes("r1"), Bytes.toBytes("f"), Bytes.toBytes(qualifier), Bytes.toBytes(value));
    }

    private static List<String> terms(IndexRequest request) {
        List<String> terms = new ArrayList<>();
        for (byte[] t : request.getTerms()) {
            terms.add(Bytes.toString(t));
        }
        return terms;
    }

    @Test
    public void extractorsFillTheIndexRequest() {
        IndexRequest.Builder builder = IndexRequest.builder().setRow(Bytes.toBytes("r1"));
        TermExtractor.addTerms(TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR, builder, cell("tags", "[\"a\",\"b\"]"));
        TermExtractor.addTerms(TermExtractor.NAME_MAP_VALUE_EXTRACTOR, builder, cell("attr", "{\"color\":\"red\"}"));
        TermExtractor.addTerms(TermExtractor.NAME_JSONATTRIBUTE_VALUE_EXTRACTOR, builder, cell("title", "\"dream\""));
        TermExtractor.addTerms(TermExtractor.NAME_ONLY_EXTRACTOR, builder, cell("flag", "1"));

        IndexRequest request = builder.build();

        // An array gives one term per element, and a map gives both key and key_value terms. The
        // JSON string loses its quotes, and the name-only extractor gives $B:flag, ignoring the
        // value 1. Terms stay in call order.
        assertEquals(Arrays.asList("tags:a", "tags:b", "attr:color", "attr:color_red", "title:dream", "$B:flag"),
                terms(request));
        // Every term is ASCII, so characters equal bytes: 6+6+10+14+11+7 makes 54.
        assertEquals(String.join("", terms(request)).length(), request.getBytes());
    }

    @Test
    public void invalidJsonAddsNoTerm() {
        IndexRequest.Builder builder = IndexRequest.builder().setRow(Bytes.toBytes("r1"));
        // Malformed JSON, the wrong JSON kind and an empty array add no term and throw nothing.
        TermExtractor.addTerms(TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR, builder, cell("tags", "{\"a\":"));
        TermExtractor.addTerms(TermExtractor.NAME_MAP_VALUE_EXTRACTOR, builder, cell("attr", "[1,"));
        TermExtractor.addTerms(TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR, builder, cell("tags", "[]"));
        assertTrue(builder.isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void addTermRefusesAnEmptyField() {
        // The empty field is refused as soon as addTerm is called, before build.
        IndexRequest.builder().addTerm(Term.valueOf("", "x"));
    }
}
