/*
 * A column name tagged 'P' whose stored qualifier acts as a prefix. match needs the cell's family
 * to equal the stored family and its qualifier to start with the stored bytes. The matchQualifier
 * overloads test only the prefix and reject null input. Instances come only from valueOf, and
 * asBytes yields an empty array.
 */
package org.allenex.index;

import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;
import org.allenex.common.LemonUtils;

@ColumnNameType('P')
public class PrefixColumnName extends FuzzyColumnName {

  private PrefixColumnName(byte[] family, byte[] qualifier) {
    super(family, qualifier);
  }
  
  public static PrefixColumnName valueOf(byte[] family, byte[] qualifier) {
    return new PrefixColumnName(family, qualifier);
  }

  @Override
  public boolean match(Cell cell) {
    if (!LemonUtils.matchingFamily(cell, family)) {
      return false;
    }
    
    int qLen = cell.getQualifierLength();
    int prefixLen = this.qualifier.length;
    // A qualifier shorter than the prefix cannot start with it, and the check also keeps the
    // compare inside the cell's qualifier; prefix "ab" matches "abc" and "ab" but not "a".
    if (qLen < prefixLen) {
      return false;
    }
    
    return Bytes.equals(cell.getQualifierArray(), cell.getQualifierOffset(), prefixLen, qualifier, 0, prefixLen);
  }

  @Override
  public boolean matchFamily(byte[] family) {
    if (family == null) {
      return false;
    }
    
    return Bytes.equals(this.family, family);
  }

  @Override
  public boolean matchQualifier(byte[] qualifier) {
    // A null qualifier never matches; otherwise only the first pl bytes are compared, as in match.
    if (qualifier == null) {
      return false;
    }
    
    int pl = this.qualifier.length;
    int ql = qualifier.length;
    if (ql < pl) {
      return false;
    }
    
    return Bytes.equals(qualifier, 0, pl, this.qualifier, 0, pl); 
  }

  @Override
  public boolean matchQualifier(Cell cell) {
    // Same prefix rule as above, read from the cell's qualifier slice without copying it.
    if (cell == null) {
      return false;
    }
    
    int pl = this.qualifier.length;
    int ql = cell.getQualifierLength();
    if (ql < pl) {
      return false;
    }
    
    return Bytes.equals(cell.getQualifierArray(), cell.getQualifierOffset(), pl, qualifier, 0, pl); 
  }

  @Override
  public byte[] asBytes() {
    return new byte[0];
  }
  
}
