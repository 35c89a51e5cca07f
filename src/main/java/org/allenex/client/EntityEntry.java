/*
 * Holds one entity as a row key plus a nested map from family to qualifier to string value,
 * assembled through the Builder, which groups addColumn calls by family. Equality and hashing
 * compare the row bytes by content and the column maps by value.
 */
package org.allenex.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.allenex.common.Bytes;

public class EntityEntry {
  private byte[] row;
  private Map<String, Map<String, String>> columns;

  private EntityEntry(byte[] row, Map<String, Map<String, String>> columns) {
    this.row = row;
    this.columns = columns;
  }

  public byte[] getRow() {
    return row;
  }

  public Map<String, Map<String, String>> getColumns() {
    return columns;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EntityEntry that = (EntityEntry) o;
    return Arrays.equals(row, that.row) &&
        Objects.equals(columns, that.columns);
  }

  @Override
  public int hashCode() {
    // Combines the map's hash with the content hash of the row array, consistent with equals,
    // which compares rows with Arrays.equals and not by reference.
    int result = Objects.hash(columns);
    result = 31 * result + Arrays.hashCode(row);
    return result;
  }

  @Override
  public String toString() {
    return "Entity{" +
        "row:" + Bytes.toString(row) +
        ", columns:" + columns +
        '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private byte[] row;
    private Map<String, Map<String, String>> columns;

    public Builder() {
      this.columns = new HashMap<>();
    }

    public Builder setRow(byte[] row) {
      this.row = row;
      return this;
    }

    public Builder addColumn(String family, String qualifier, String value) {
      // A family's map is created on its first column; repeating a family and qualifier overwrites
      // the earlier value.
      Map<String, String> famMap = columns.get(family);
      if (famMap == null) {
        famMap = new HashMap<>(1);
        columns.put(family, famMap);
      }
      famMap.put(qualifier, value);
      return this;
    }

    public EntityEntry build() {
      // The builder's own map is passed in without a copy, so later addColumn calls on the same
      // builder also change the built entry.
      return new EntityEntry(row, columns);
    }
  }
}
