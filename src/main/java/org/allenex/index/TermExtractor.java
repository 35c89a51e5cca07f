/*
 * Turns an HBase cell into index terms, each built by Term.valueOf from a field name and a value.
 * Single-term extractors supply getFieldName and getFieldValue and rely on the default
 * extractTerm. One-to-many extractors return true from isOne2Many and override extractTerms.
 * addTerms picks the path from that flag and hands every non-null result to an IndexRequest
 * builder. The shared instances take the qualifier under a fixed name, the qualifier with the raw
 * value, with a de-quoted value, or with a JSON array or map value parsed by one shared Gson.
 */
package org.allenex.index;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.client.IndexRequest;
import org.allenex.schema.Term;

public interface TermExtractor {
  public static final Log LOG = LogFactory.getLog(TermExtractor.class);
  
  public static final TermExtractor NAME_ONLY_EXTRACTOR = new QualifierExtractor();
  public static final TermExtractor NAME_VALUE_EXTRACTOR = new QualifierValueExtractor();
  public static final TermExtractor NAME_ARRAY_VALUE_EXTRACTOR = new QualifierArrayValueExtractor();
  public static final TermExtractor NAME_MAP_VALUE_EXTRACTOR = new QualifierMapValueExtractor();
  public static final TermExtractor NAME_JSONATTRIBUTE_VALUE_EXTRACTOR = new QualifierJsonAttributeValueExtractor();
  
  /**
   * Joins a map key to its value in map terms, e.g. key "color" and value "red" give "color_red".
   */
  public static final String MAP_TERM_SEPA = "_";
  
  public static Gson gson = new Gson();
  
  public String getFieldName(Cell cell);
  
  public String getFieldValue(Cell cell);
  
  /**
   * False routes addTerms to extractTerm; one-to-many extractors must return true or their
   * extractTerms is never called.
   */
  public default boolean isOne2Many() {
    return false;
  }
  
  public default Term extractTerm(Cell cell) {
    return Term.valueOf(getFieldName(cell), getFieldValue(cell));
  }
  
  /**
   * Null here means no terms; addTerms skips a null list.
   */
  public default List<Term> extractTerms(Cell cell) {
    return null;
  }
  
  /**
   * Dispatches on isOne2Many, and skips a null list or null term instead of adding it, so a cell
   * that yields nothing leaves the builder unchanged.
   */
  public static void addTerms(TermExtractor extractor, IndexRequest.Builder builder, Cell cell) {
    if(extractor.isOne2Many()) {
      List<Term> terms = extractor.extractTerms(cell);
      if(terms != null) {
        for(Term t : terms) {
          builder.addTerm(t);
        }
      }
    } else {
      Term t = extractor.extractTerm(cell);
      if(t != null) {
        builder.addTerm(t);
      }
    }
  }
  
  /**
   * Every term gets the fixed field name "$B" with the qualifier as its value, so the cell value
   * is never read.
   */
  public static class QualifierExtractor implements TermExtractor {
    private QualifierExtractor() {
    }
    
    public String getFieldName(Cell cell) {
      return "$B";
    }
    
    public String getFieldValue(Cell cell) {
      return Bytes.toString(CellUtil.cloneQualifier(cell));
    }
  }
  /**
   * Term Name:      Qualifier
   * Term Value:     Value
   */
  public static class QualifierValueExtractor implements TermExtractor {
    private QualifierValueExtractor() {
    }
    
    public String getFieldName(Cell cell) {
      return Bytes.toString(CellUtil.cloneQualifier(cell));
    }
    
    public String getFieldValue(Cell cell) {
      return Bytes.toString(CellUtil.cloneValue(cell));
    }
  }
  
  /**
   * Same as {@link QualifierValueExtractor}, but removes the surrounding double quotation
   * marks from the value.
   * <p>Given hbase {@link Cell} stores as follows
   * <ul>
   * <li> qualifier1 = "\"is humanoid robot an impossible dream?\"" 
   * <li> qualifier2 = "iend20160727"
   * </ul>
   * then indx filed list would be 
   * <ul>
   * <li> "qualifier1" = "is humanoid robot an impossible dream?"
   * <li>  "qualifier2" = "iend20160727"
   * </ul>
   */
  public static class QualifierJsonAttributeValueExtractor implements TermExtractor {
	  /**
	   * Compared against single bytes of the value; the quote character fits in one byte, so the
	   * char and byte compare equal.
	   */
	  private static final char DOUBLE_QUOTES = '"';
	    
	    public String getFieldName(Cell cell) {
	      return Bytes.toString(CellUtil.cloneQualifier(cell));
	    }
	    
	    public String getFieldValue(Cell cell) {
	      byte[] quotedByteArray = CellUtil.cloneValue(cell);
	      // Quotes are stripped only when the value is at least two bytes and both its first and
	      // last bytes are quotes; "\"ab\"" (4 bytes) becomes "ab", "\"\"" becomes an empty
	      // string, and "\"ab" is kept as is.
	      if(quotedByteArray != null && quotedByteArray.length >= 2 && 
	    		  quotedByteArray[0] == DOUBLE_QUOTES && quotedByteArray[quotedByteArray.length-1] == DOUBLE_QUOTES) {
	    		  byte[] unQuotedByteArray = new byte[quotedByteArray.length - 2];
	    		  Bytes.putBytes(unQuotedByteArray, 0, quotedByteArray, 1, quotedByteArray.length - 2);
	    		  return Bytes.toString(unQuotedByteArray);
	      }
	      return Bytes.toString(quotedByteArray);
	    }
	  }
  
  /**
   * Term Name:      Qualifier
   * Term Value:     Array Value
   */
  public static class QualifierArrayValueExtractor implements TermExtractor {
    private QualifierArrayValueExtractor() {
    }
    
    @Override
    public boolean isOne2Many() {
      return true;
    }
    
    /**
     * Parses the cell value as a JSON string array, one term per element.
     */
    @Override
    public List<Term> extractTerms(Cell cell) {
      String cellValue = getFieldValue(cell);
      // Builds the String[] target type that Gson needs to parse a JSON array.
      Type type = new TypeToken<String[]>(){}.getType();
      String[] values = null;
      try {
        values = gson.fromJson(cellValue, type);
      }catch(JsonSyntaxException e) {
        LOG.error("parse json exception:[" + cellValue + "]", e);
        return null;
      }
      // A JSON null or an empty array also gives no terms.
      if(values == null || values.length == 0) {
        return null;
      }
      List<Term> terms = new ArrayList<>(values.length);
      String fieldName = getFieldName(cell);
      // Every element becomes a term under the same qualifier name, e.g. qualifier "tags" with
      // ["a","b"] gives (tags, a) and (tags, b).
      for(String value:values) {
        terms.add(Term.valueOf(fieldName, value));
      }
      return terms;
    }
    
    public String getFieldName(Cell cell) {
      return Bytes.toString(CellUtil.cloneQualifier(cell));
    }
    
    public String getFieldValue(Cell cell) {
      return Bytes.toString(CellUtil.cloneValue(cell));
    }
  }
  
  /**
   * Term Name:      Qualifier
   * Term Value:     key and key_value
   */
  public static class QualifierMapValueExtractor implements TermExtractor {
    private QualifierMapValueExtractor() {
    }
    
    @Override
    public boolean isOne2Many() {
      return true;
    }
    
    @Override
    public List<Term> extractTerms(Cell cell) {
      String cellValue = getFieldValue(cell);
      Type type = new TypeToken<Map<String,String>>(){}.getType();
      Map<String,String> map = null;
      try {
        map = gson.fromJson(cellValue, type);
      } catch(JsonSyntaxException e) {
        LOG.error("parse json exception:[" + cellValue + "]", e);
        return null;
      }
      if(map == null || map.size() == 0) {
        return null;
      }
      // Each entry yields two terms, hence the doubled capacity; qualifier "attr" with
      // {"color":"red"} gives (attr, color) and (attr, color_red).
      List<Term> terms = new ArrayList<>(map.size() * 2);
      String fieldName = getFieldName(cell);
      for(Map.Entry<String, String> entry:map.entrySet()) {
        terms.add(Term.valueOf(fieldName, entry.getKey()));
        terms.add(Term.valueOf(fieldName, entry.getKey() + MAP_TERM_SEPA + entry.getValue()));
      }
      return terms;
    }
    
    public String getFieldName(Cell cell) {
      return Bytes.toString(CellUtil.cloneQualifier(cell));
    }
    
    public String getFieldValue(Cell cell) {
      return Bytes.toString(CellUtil.cloneValue(cell));
    }
  }
}
