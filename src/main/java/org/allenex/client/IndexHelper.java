/*
 * Writes index settings into an HBase table descriptor as string values under lemon.* keys, after
 * checking arguments with Guava Preconditions, which throw on failure. The auto-index variants set
 * both the index and auto-index flags, either a region count or split keys, and the index
 * descriptors serialized to JSON. The inverted-index variants set only the index flag plus regions
 * or splits. The remaining methods toggle updates, set a per-region id cache size, or set a hash
 * field.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.json.JsonConverter;

public class IndexHelper {

  public static void enableAutoIndex(HTableDescriptor tableDescriptor,
                                     int regions,
                                     List<BitmapIndexDescriptor> indexes) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkNotNull(indexes, "BitmapIndex descriptor is null");
    Preconditions.checkArgument(regions > 0, "Illegal region number");
    // The null check above already rejects a null list, so this check only adds the non-empty
    // rule: an empty list throws IllegalArgumentException.
    Preconditions.checkArgument(indexes != null && indexes.size() > 0, "Index descriptors is empty");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.autoindex.enabled", "true");
    // The region count is stored as its decimal string, for example 8 becomes "8".
    tableDescriptor.setValue("lemon.index.regions", regions + "");
    tableDescriptor.setValue("lemon.index.meta", JsonConverter.convertIndexesToJSON(indexes));
  }

  public static void enableAutoIndex(HTableDescriptor tableDescriptor,
                                     String splits,
                                     List<BitmapIndexDescriptor> indexes) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkNotNull(indexes, "BitmapIndex descriptor is null");
    Preconditions.checkArgument(!StringUtils.isEmpty(splits), "Illegal split keys");
    Preconditions.checkArgument(indexes != null && indexes.size() > 0, "Index descriptors is empty");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.autoindex.enabled", "true");
    tableDescriptor.setValue("lemon.index.splits", splits);
    tableDescriptor.setValue("lemon.index.meta", JsonConverter.convertIndexesToJSON(indexes));
  }

  public static void enableUpdateIndex(HTableDescriptor tableDescriptor, boolean enabled) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    // Stores "true" or "false" as passed, so the flag can also be switched off.
    tableDescriptor.setValue("lemon.update.enabled", Boolean.toString(enabled));
  }

  public static void enableEntityIdCache(HTableDescriptor tableDescriptor, int cacheSizePerRegion) {
    // Zero passes the check; a negative size throws IllegalArgumentException.
    Preconditions.checkArgument(cacheSizePerRegion >= 0, "cacheSizePerRegion is invalid.");
    tableDescriptor.setValue("lemon.id.cache.per.region", String.valueOf(cacheSizePerRegion));
  }

  public static void enableInvertedIndex(HTableDescriptor tableDescriptor,
                                         int regions) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkArgument(regions > 0, "Illegal region number");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.index.regions", regions + "");
  }

  public static void enableInvertedIndex(HTableDescriptor tableDescriptor, String splits) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkArgument(!StringUtils.isEmpty(splits), "Illegal split keys");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.index.splits", splits);
  }

  /**
   * Sets the CBC hash field, given as "name:number".
   */
  public static void setCbcHashField(HTableDescriptor tableDescriptor,
      String hashField) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkArgument(StringUtils.isNotEmpty(hashField), "hashField is null");
    // Matches zero or more letters and digits, a colon, then a positive integer without leading
    // zeros: "user:16" and ":5" pass, "user:0" and "user:016" fail.
    Pattern pattern = Pattern.compile("[a-zA-Z0-9]*:[1-9]\\d*");
    // checkState throws IllegalStateException, not IllegalArgumentException, for a malformed
    // field.
    Preconditions.checkState(pattern.matcher(hashField).matches(), "Illegal hashField");
    tableDescriptor.setValue("lemon.cbc.hash.field", hashField);
  }
}
