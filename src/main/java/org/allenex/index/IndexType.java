/*
 * Each index kind carries a one-byte ASCII tag, which getValue returns.
 */
package org.allenex.index;

public enum IndexType {
  SIMPLE((byte) 'S'),
  COMPOUND((byte) 'C'),
  BITMAP((byte) 'B'),
  TEXT((byte) 'T');

  private byte value;

  private IndexType(byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }
}
