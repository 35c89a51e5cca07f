/*
 * A single shared column name tagged 'K' whose qualifier is the fixed bytes of "!KEY" and whose
 * match methods accept every cell, family and qualifier. asBytes writes the class's magic byte
 * followed by those key bytes, and valueOf checks such bytes and returns the shared instance.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

@ColumnNameType('K')
public class KeyOnlyName extends ColumnName {
  public static final int OVERHEAD_SIZE = 1;
  
  public static final byte[] KEY = Bytes.toBytes("!KEY");
  public static final KeyOnlyName KEY_ONLY_NAME = new KeyOnlyName();

  protected KeyOnlyName() {
    // The family is null; the match overrides ignore it anyway.
    super(null, KEY);
  }

  @Override
  public boolean match(Cell cell) {
    return true;
  }

  @Override
  public boolean matchFamily(byte[] family) {
    return true;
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
    int ql = KEY.length;
    ByteBuffer buffer = ByteBuffer.allocate(ql + OVERHEAD_SIZE);
    buffer.put(getMagicChar(KeyOnlyName.class));
    buffer.put(KEY);
    return buffer.array();
  }
  
  public static KeyOnlyName valueOf(ByteBuffer buffer) {
    Preconditions.checkNotNull(buffer, "Buffer is empty");
    // The buffer must hold exactly the key bytes, so a caller has to consume the leading magic
    // byte that asBytes writes before calling this.
    Preconditions.checkArgument(buffer.remaining() == KEY.length, "Illegal buffer");
    
    byte[] qualifier = new byte[buffer.remaining()];
    buffer.get(qualifier);
    
    Preconditions.checkState(Bytes.compareTo(qualifier, KEY) == 0,
        "Name mismatching");
    
    // No new object is built; every valid decode yields KEY_ONLY_NAME.
    return KEY_ONLY_NAME;
  } 
}
