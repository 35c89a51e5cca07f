/*
 * Turns bitmap index descriptors into a JSON list and back, and parses query answers into Results.
 * On writing, each descriptor is flattened into an IndexMeta. The column kind is stored as its
 * magic char, the family and qualifier through Bytes.toStringBinary, and each extractor by class
 * name. Reading reverses these steps: the five built-in extractors come back as their shared
 * instances, and any other class is built through its no-argument constructor. Gson fills the
 * IndexMeta fields by reflection, so the field names are the JSON keys.
 */
package org.allenex.json;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.allenex.common.Bytes;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.KeyOnlyName;
import org.allenex.index.PrefixColumnName;
import org.allenex.index.TermExtractor;

/**
 * Writes index descriptors as the JSON of the table descriptor value "lemon.index.meta", reads
 * them back, and reads the JSON answers of LemonTable queries.
 */
public class JsonConverter {
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic List<IndexMeta> type that erasure would drop. Without it,
     * Gson would build maps instead of IndexMeta elements.
     */
    private static final Type INDEXES_TYPE = new TypeToken<List<IndexMeta>>() {}.getType();

    /**
     * The built-in extractors are read back as these same instances.
     */
    private static final TermExtractor[] BUILT_IN_EXTRACTORS = {
            TermExtractor.NAME_ONLY_EXTRACTOR,
            TermExtractor.NAME_VALUE_EXTRACTOR,
            TermExtractor.NAME_ARRAY_VALUE_EXTRACTOR,
            TermExtractor.NAME_MAP_VALUE_EXTRACTOR,
            TermExtractor.NAME_JSONATTRIBUTE_VALUE_EXTRACTOR
    };

    /**
     * One descriptor: the column kind by its magic char, family and qualifier as binary strings,
     * and extractors by class name.
     */
    private static class IndexMeta {
        private String column;
        private String family;
        private String qualifier;
        private String extractor;
        /**
         * Stays null when a descriptor has no special extractor map. Gson then leaves the key out
         * of the JSON, and reading skips it.
         */
        private Map<String, List<String>> specialExtractors;
    }

    public static String convertIndexesToJSON(List<BitmapIndexDescriptor> indexes) {
        List<IndexMeta> metas = new ArrayList<>(indexes.size());
        for (BitmapIndexDescriptor index : indexes) {
            ColumnName name = index.getColumnName();
            IndexMeta meta = new IndexMeta();
            // The byte is cast to char here, and readColumnName casts charAt(0) back to byte. That
            // round trip restores the same byte, negative values included.
            meta.column = String.valueOf((char) ColumnName.getMagicChar(name.getClass()));
            // A null part is left out of the JSON. readColumnName reads the family only for kinds
            // other than key-only, and the qualifier only for explicit and prefix kinds.
            if (name.getFamily() != null) {
                // toStringBinary escapes non-printable bytes, so any family bytes survive as a
                // string that toBytesBinary decodes back.
                meta.family = Bytes.toStringBinary(name.getFamily());
            }
            if (name.getQualifier() != null) {
                meta.qualifier = Bytes.toStringBinary(name.getQualifier());
            }
            // Only the class name is stored; readExtractor turns it back into a shared built-in
            // instance or a fresh object.
            meta.extractor = index.getExtractor().getClass().getName();
            Map<TermExtractor, List<String>> special = index.getSpecialExtractorColumnsMap();
            if (special != null) {
                // LinkedHashMap writes the special extractors in the source map's iteration order.
                meta.specialExtractors = new LinkedHashMap<>();
                for (Map.Entry<TermExtractor, List<String>> e : special.entrySet()) {
                    meta.specialExtractors.put(e.getKey().getClass().getName(), e.getValue());
                }
            }
            metas.add(meta);
        }
        return GSON.toJson(metas, INDEXES_TYPE);
    }

    /**
     * Null gives an empty list. The list and its maps may be changed by the caller.
     */
    public static List<BitmapIndexDescriptor> readIndexesFromJSON(String json) {
        // Gson returns null for an empty string as well as for null, and both cases end in an
        // empty list.
        List<IndexMeta> metas = GSON.fromJson(json, INDEXES_TYPE);
        List<BitmapIndexDescriptor> indexes = new ArrayList<>();
        if (metas == null) {
            return indexes;
        }
        for (IndexMeta meta : metas) {
            BitmapIndexDescriptor.Builder builder = BitmapIndexDescriptor.builder()
                    .setColumnName(readColumnName(meta))
                    .setTermExtractor(readExtractor(meta.extractor));
            if (meta.specialExtractors != null) {
                // The special extractors are read into a HashMap, so their order need not match
                // the JSON.
                Map<TermExtractor, List<String>> special = new HashMap<>();
                for (Map.Entry<String, List<String>> e : meta.specialExtractors.entrySet()) {
                    special.put(readExtractor(e.getKey()), e.getValue());
                }
                builder.setSpecialExtractorColumns(special);
            }
            indexes.add(builder.build());
        }
        return indexes;
    }

    /**
     * Null gives null.
     */
    public static Results readResultsFromJSON(String json) {
        return GSON.fromJson(json, Results.class);
    }

    private static ColumnName readColumnName(IndexMeta meta) {
        // A missing or empty column value fails here with a runtime exception before any kind is
        // checked.
        byte kind = (byte) meta.column.charAt(0);
        if (kind == ColumnName.getMagicChar(KeyOnlyName.class)) {
            return KeyOnlyName.KEY_ONLY_NAME;
        }
        byte[] family = Bytes.toBytesBinary(meta.family);
        if (kind == ColumnName.getMagicChar(FamilyOnlyName.class)) {
            return FamilyOnlyName.valueOf(family);
        }
        // The qualifier is decoded only after the family-only case has returned, so that kind
        // needs no qualifier in its JSON.
        byte[] qualifier = Bytes.toBytesBinary(meta.qualifier);
        if (kind == ColumnName.getMagicChar(ExplicitColumnName.class)) {
            return ExplicitColumnName.valueOf(family, qualifier);
        }
        if (kind == ColumnName.getMagicChar(PrefixColumnName.class)) {
            return PrefixColumnName.valueOf(family, qualifier);
        }
        // Any other magic char stops the whole read, so one bad entry fails the entire list.
        throw new IllegalArgumentException("Unknown column kind " + meta.column);
    }

    private static TermExtractor readExtractor(String className) {
        // The match is by class name, so a built-in comes back as the very same instance. That is
        // why LemonTableTest can compare extractors with assertSame.
        for (TermExtractor extractor : BUILT_IN_EXTRACTORS) {
            if (extractor.getClass().getName().equals(className)) {
                return extractor;
            }
        }
        try {
            // A class that is not a TermExtractor fails in asSubclass with a ClassCastException,
            // which passes through uncaught. A missing class, a missing no-argument constructor or
            // a throwing constructor becomes an IllegalArgumentException instead.
            return Class.forName(className).asSubclass(TermExtractor.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create extractor " + className, e);
        }
    }
}
