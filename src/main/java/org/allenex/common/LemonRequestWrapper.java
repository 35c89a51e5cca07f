/*
 * Builds and parses the HBase requests and cells that carry index queries and region start keys.
 * Start keys travel as a count-prefixed list in one KeyValue, written by wrapStartKeysCell and
 * read by readStartKeys. The public wrapQueryRequest and wrapPagingQueryRequest both delegate to
 * the private wrapQueryRequest, which serializes the query (URL-style text or protobuf) and adds
 * the requested columns. The query travels in the hint qualifier, which resolveQueryRequest and
 * resolvePagingQueryRequest read back. readQueryRequest and readPagingQueryRequest instead parse a
 * query framed inside a row key, checked from its end.
 */
package org.allenex.common;

import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.allenex.client.IndexQuery;
import org.allenex.client.LemonQuery;
import org.allenex.ipc.RpcRequestWrapper;
import org.allenex.protobuf.LemonServices;

/**
 * this is a helper class to wrap lemon request
 */
public class LemonRequestWrapper {
    
    private static final Log LOG = LogFactory.getLog(LemonRequestWrapper.class);
    
    /**
     * Bytes that a paging request adds to a row-framed query: an 8-byte context id plus a 4-byte
     * limit and a 4-byte start, as readQueryRequest reads them.
     */
    private static final int PAGING_QUERY_EXT_LENGTH = 16;
    
    private static final int NORMAL_QUERY_OVERHEAD = 5 + LemonConstants.LEMON_HINT.length;
    private static final int PAGING_QUERY_OVERHEAD = NORMAL_QUERY_OVERHEAD + PAGING_QUERY_EXT_LENGTH;
    
    public static final byte QUERY_ENCODING_V1 = 0x01;
    
    /**
     * Writes each region's start key, in list order, into one cell value: a 4-byte count, then for
     * each key a 2-byte length followed by the key bytes. For two regions with start keys of 0 and
     * 3 bytes the buffer is 4 + 2*2 + 3 = 11 bytes. The cell's row is the Get's row.
     */
    public static Cell wrapStartKeysCell(Get get, List<HRegionInfo> regions) {
        Preconditions.checkNotNull(get);
        Preconditions.checkNotNull(regions);
        
        List<byte[]> startKeys = regions.stream().map(r -> r.getStartKey()).collect(Collectors.toList());
        
        int keySize = startKeys.stream().mapToInt(k -> k.length).sum();
        // 4: num; 2: length
        ByteBuffer bb = ByteBuffer.allocate(4 + regions.size() * 2 + keySize);
        bb.putInt(regions.size());
        for (byte[] k : startKeys) {
            int kl = k.length;
            bb.putShort((short)kl);
            // An empty start key is written as length 0 with no bytes, and readStartKeys turns it
            // into FIRST_SHARD_PREFIX.
            if (kl > 0) {
                bb.put(k);
            }
        }
        
        return new KeyValue(get.getRow(), LemonConstants.LEMON_REQUEST_FAMILY, LemonConstants.RESPONSE_QUALIFIER_GETSTARTKEYS, bb.array());
    }
    
    /**
     * Reverses wrapStartKeysCell and returns null when the result has no start-keys cell, so
     * callers must check before use.
     */
    public static List<byte[]> readStartKeys(Result result) {
        Preconditions.checkNotNull(result);
        
        byte[] value = result.getValue(LemonConstants.LEMON_REQUEST_FAMILY, LemonConstants.RESPONSE_QUALIFIER_GETSTARTKEYS);
        if (value == null) {
            return null;
        }
        
        ByteBuffer vb = ByteBuffer.wrap(value);

        // The leading count sizes the list, and each entry is then read as its 2-byte length
        // followed by that many bytes.
        int rs = vb.getInt();
        List<byte[]> keys = new ArrayList<>(rs);
        for (int i = 0; i < rs; i++) {
            short kl = vb.getShort();
            if (kl > 0) {
                byte[] key = new byte[kl];
                vb.get(key);
                keys.add(key);
            } else {
                // first shard prefix
                keys.add(LemonConstants.FIRST_SHARD_PREFIX);
            }
        }
        
        return keys;
    }
    
    /**
     * Targets the fixed GETSTARTKEYS row rather than a data row.
     */
    public static Get wrapGetStartKeysRequest() {
        return new Get(LemonConstants.GETSTARTKEYS);
    }
    
    /**
     * Row suffix placed after regionKey and the query id: one request-type byte plus the hint.
     */
    public static final int QUERY_KEY_OVERHEAD = 1 + LemonConstants.LEMON_HINT.length;
    
    /**
     * Qualifier prefix is the hint plus one encoding byte ('J' or 'P'); the paging form adds 8 + 4
     * + 4 bytes for context id, start and limit.
     */
    public static final int QUERY_QUALIFIER_OVERHEAD = LemonConstants.LEMON_HINT.length + 1;
    public static final int PAGINGQUERY_QUALIFIER_OVERHEAD = QUERY_QUALIFIER_OVERHEAD + 8 + 4 + 4;
    
    public static final byte QUERY_ENCODING_VERSION_JSON = (byte)'J';
    public static final byte QUERY_ENCODING_VERSION_PB = (byte)'P';
    
    /**
     * Builds one Get per query, in list order, all sharing the same region key, hint family and
     * encoding.
     */
    public static List<Get> wrapBatchQueryRequest(List<LemonQuery> querys, byte[] regionKey, byte[] hintFamily, boolean urlEncoding) {
        List<Get> gets = new ArrayList<>(querys.size());
        querys.stream().forEach(query -> {
            
            Get get = wrapQueryRequest(query, regionKey, hintFamily, urlEncoding);
            gets.add(get);
        });
        
        return gets;
    }
    
/**
 * The row is regionKey, the decimal text of query.hashCode(), type byte 81 and then the hint, in a
 * buffer sized to the exact sum of those parts. The qualifier is the hint, the encoding byte and
 * the serialized query. Queries with equal hash codes therefore get the same row for a region.
 */
public static Get wrapQueryRequest(LemonQuery query, byte[] regionKey, byte[] hintFamily, boolean urlEncoding) {
    return wrapQueryRequest(query, hintFamily, (queryKey) -> {
        byte[] queryID = Bytes.toBytes(query.hashCode() + "");
        // 81: normal query request type
        return new Get(ByteBuffer.allocate(regionKey.length + queryID.length + QUERY_KEY_OVERHEAD)
                .put(regionKey).put(queryID).put((byte) 81).put(LemonConstants.LEMON_HINT).array())
                .addColumn(hintFamily,
                        ByteBuffer.allocate(QUERY_QUALIFIER_OVERHEAD + queryKey.length).put(LemonConstants.LEMON_HINT)
                                .put(urlEncoding ? QUERY_ENCODING_VERSION_JSON : QUERY_ENCODING_VERSION_PB).put(queryKey)
                                .array());
    }, urlEncoding);
}

/**
 * Builds the same row as wrapQueryRequest but with type byte 80. The qualifier also holds
 * queryContextId, start and limit between the encoding byte and the query bytes, in the order
 * resolvePagingQueryRequest reads them.
 */
public static Get wrapPagingQueryRequest(LemonQuery query, byte[] regionKey, byte[] hintFamily, long queryContextId, int start, int limit, boolean urlEncoding) {
    return wrapQueryRequest(query, hintFamily, (b) -> {
        byte[] queryID = Bytes.toBytes(query.hashCode() + "");
        // 80: paging query request type
        return new Get(ByteBuffer.allocate(regionKey.length + queryID.length + QUERY_KEY_OVERHEAD)
                .put(regionKey).put(queryID).put((byte) 80).put(LemonConstants.LEMON_HINT).array())
                .addColumn(hintFamily,
                        ByteBuffer.allocate(PAGINGQUERY_QUALIFIER_OVERHEAD + b.length).put(LemonConstants.LEMON_HINT).
                        put(urlEncoding ? QUERY_ENCODING_VERSION_JSON : QUERY_ENCODING_VERSION_PB)
                        .putLong(queryContextId)
                        .putInt(start)
                        .putInt(limit)
                        .put(b)
                        .array());
      }, urlEncoding);
  }
  
  /**
   * Reads a qualifier built by wrapQueryRequest: the bytes after the hint and encoding byte are
   * the query, and the byte right after the hint picks the decoder. Returns null for null input or
   * for a qualifier with no query bytes, such as one exactly QUERY_QUALIFIER_OVERHEAD long.
   */
  public static IndexQuery resolveQueryRequest(byte[] hintQualifier) {
    if (hintQualifier == null) {
      return null;
    }
    int hl = hintQualifier.length;
    if (hl <= QUERY_QUALIFIER_OVERHEAD) {
      return null;
    }
    
    int ql = hl - QUERY_QUALIFIER_OVERHEAD;
    
    byte[] query = new byte[ql];
    System.arraycopy(hintQualifier, QUERY_QUALIFIER_OVERHEAD, query, 0, ql);
    
    return parseIndexQuery(query, hintQualifier[LemonConstants.LEMON_HINT.length]);
  }
  
  /**
   * Reads a wrapPagingQueryRequest qualifier and returns null unless at least one query byte
   * follows the 16 paging bytes. The embedded query can still be null if it fails to decode.
   */
  public static PagingQuery resolvePagingQueryRequest(byte[] hintQualifier) {
    if (hintQualifier == null) {
      return null;
    }
    int hl = hintQualifier.length;
    if (hl <= PAGINGQUERY_QUALIFIER_OVERHEAD) {
      return null;
    }
    
    // The buffer starts just past the hint and encoding byte, so the reads must follow the write
    // order: long context id, int start, int limit, then the rest as query bytes.
    ByteBuffer bb = ByteBuffer.wrap(hintQualifier, QUERY_QUALIFIER_OVERHEAD, hl - QUERY_QUALIFIER_OVERHEAD);
    
    PagingQuery query = new PagingQuery();
    query.setQueryContextId(bb.getLong());
    query.setStart(bb.getInt());
    query.setLimit(bb.getInt());
    
    byte[] qb = new byte[hl - PAGINGQUERY_QUALIFIER_OVERHEAD];
    bb.get(qb);
    IndexQuery iq = parseIndexQuery(qb, hintQualifier[LemonConstants.LEMON_HINT.length]);
    query.setQuery(iq);
    
    return query;
  }
  
  /**
   * 'J' selects the URL-style text decoder, and every other byte, 'P' included, is parsed as a
   * protobuf QueryRequest. Decode failures are logged and return null instead of throwing.
   */
  private static IndexQuery parseIndexQuery(byte[] value, byte version) {
    if (QUERY_ENCODING_VERSION_JSON == version) {
      String s = Bytes.toString(value);
      try {
        return QueryUrlEncoder.decode(s);
      } catch (IOException e) {
        LOG.error("Decode query " + s + " failed", e);
        return null;
      }
    } else {
      LemonServices.QueryRequest request = null;
      try {
        request = LemonServices.QueryRequest.parseFrom(value);
      } catch (InvalidProtocolBufferException e) {
        LOG.warn("Invalid protocol buffer exception");
        return null;
      }
      IndexQuery.Builder lb = IndexQuery.builder();
      lb.setQuery(request.getCondition())
          .setCaching(request.getCaching())
          .setSampling(request.getSampling())
          .setCountOnly(request.getCountOnly());
      return lb.build();
    }
  }
  
  /**
   * Serializes the query once, lets queryWrapper build the row and hint column from those bytes,
   * then adds the query's requested columns to that same Get.
   */
  private static Get wrapQueryRequest(LemonQuery query, byte[] hintFamily, Function<byte[], Get> queryWrapper, boolean urlEncoding) {
    byte[] queryKey;
    if (urlEncoding) {
      String json = QueryUrlEncoder.encode(query);
      queryKey = Bytes.toBytes(json);
      
    } else {
      LemonServices.QueryRequest qr = RpcRequestWrapper.encodingQueryRequest(query, 0L, null);
      queryKey = qr.toByteArray();
    }
    
    Get get = queryWrapper.apply(queryKey);
    
    Map<byte[], NavigableSet<byte[]>> familyMap = query.getFamilyMap();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
      byte[] fam = entry.getKey();
      NavigableSet<byte[]> cols = entry.getValue();
      
      // Listed columns are added one by one, and a null or empty column set requests the whole
      // family, with the hint family handled differently below.
      if (cols != null && cols.size() > 0) {
        for (byte[] col : cols) {
          get.addColumn(fam, col);
        }
      } else {
        if (Bytes.equals(fam, hintFamily)) {
          // hint family only returns the whole-family marker column
          get.addColumn(fam, LemonConstants.WHOLE_FAMILY_RETURN);
        } else {
          get.addFamily(fam);
        }
      }
    }
    
    return get;
  }
  
  /**
   * Parses a query framed in the row key, read from the end: startKey, ql query bytes, then for
   * type 80 a 4-byte start, 4-byte limit and 8-byte context id, then the 4-byte ql, the type byte
   * and the hint. Framing errors throw DoNotRetryIOException, while bad protobuf bytes return
   * null. With a 2-byte startKey, an h-byte hint and a 10-byte normal query, the row must be
   * exactly 2 + h + 1 + 4 + 10 bytes long.
   */
  private static PagingQuery readQueryRequest(byte[] row, byte[] startKey) throws DoNotRetryIOException {
    int rl = row.length;
    int skl = startKey.length;
    // last hint length
    int ll = LemonConstants.LEMON_HINT.length;
    // skl + ll + 1 byte type + 4 byte len
    int expect = skl + ll + 1 + 4;
    if (rl < expect) {
      throw new DoNotRetryIOException("Illegal lemon query request");
    }
    
    // offset points at the type byte, and each field below is found by stepping back from it by
    // that field's width.
    int offset = rl - ll - 1;
    byte reqType = row[offset];
    
    PagingQuery query = new PagingQuery();
    // 80: paging query, 81: normal query
    if (80 == reqType) {
      expect += PAGING_QUERY_EXT_LENGTH;
      if (rl < expect) {
        throw new DoNotRetryIOException("Illegal lemon paging query request");
      }
      offset = offset - 8;
      query.setQueryContextId(Bytes.toLong(row, offset, 8));
      
      offset = offset - 4;
      query.setLimit(Bytes.toInt(row, offset, 4));
      
      offset = offset - 4;
      query.setStart(Bytes.toInt(row, offset, 4));
    } else if (81 != reqType) {
      throw new DoNotRetryIOException("Unsupported query request");
    }
    
    offset = offset - 4;
    int ql = Bytes.toInt(row, offset, 4);
    
    // Exact-length check: any extra or missing byte between startKey and the trailer is rejected,
    // as is a row that fails the Bytes.prefixOf check against startKey.
    expect += ql;
    if (expect != rl || !Bytes.prefixOf(row, startKey)) {
      throw new DoNotRetryIOException("Illegal lemon query request. Expect length: " + expect + ", actual length: " + rl);
    }
    
    byte[] value = new byte[ql];
    // Query bytes begin right after startKey, so their position depends only on skl and ql.
    System.arraycopy(row, skl, value, 0, ql);
    
    LemonServices.QueryRequest request = null;
    try {
      request = LemonServices.QueryRequest.parseFrom(value);
    } catch (InvalidProtocolBufferException e) {
      LOG.warn("Invalid protocol buffer exception");
      return null;
    }
    
    IndexQuery.Builder lb = IndexQuery.builder();
    lb.setQuery(request.getCondition())
        .setCaching(request.getCaching());
    
    // Sampling and count-only are set only when true, through the builder's no-argument setters.
    if (request.getSampling()) {
      lb.setSampling();
    }
    if (request.getCountOnly()) {
      lb.setCountOnly();
    }
    
    query.setQuery(lb.build());
    
    return query;
  }
  
  /**
   * Uses the same framing as readQueryRequest but accepts only type 81, so there are no paging
   * fields, and returns the IndexQuery directly. Type 80 and any other type throw
   * DoNotRetryIOException.
   */
  public static IndexQuery readPagingQueryRequest(byte[] row, byte[] startKey) throws DoNotRetryIOException {
    int rl = row.length;
    int skl = startKey.length;
    // last hint length
    int ll = LemonConstants.LEMON_HINT.length;
    // skl + ll + 1 byte type + 4 byte len
    int expect = skl + ll + 1 + 4;
    if (rl < expect) {
      throw new DoNotRetryIOException("Illegal lemon query request");
    }
    
    int offset = rl - ll - 1;
    byte reqType = row[offset];
    
    // 81: normal query
    if (81 == reqType) {
          
          offset = offset - 4;
          int ql = Bytes.toInt(row, offset, 4);
          
          expect += ql;
          if (expect != rl || !Bytes.prefixOf(row, startKey)) {
              throw new DoNotRetryIOException("Illegal lemon query request");
          }
          
          byte[] value = new byte[ql];
          System.arraycopy(row, skl, value, 0, ql);
          
          LemonServices.QueryRequest request = null;
          try {
              request = LemonServices.QueryRequest.parseFrom(value);
          } catch (InvalidProtocolBufferException e) {
              LOG.warn("Invalid protocol buffer exception");
              return null;
          }
          
          IndexQuery.Builder lb = IndexQuery.builder();
          lb.setQuery(request.getCondition())
                  .setCaching(request.getCaching());
      
      if (request.getSampling()) {
          lb.setSampling();
      }
      if (request.getCountOnly()) {
          lb.setCountOnly();
      }
      
      return lb.build();
    } else {
      throw new DoNotRetryIOException("Unsupported query request");
    }
  }
  
  /**
   * Mutable holder for a decoded query plus its paging position. Fields stay 0 or null until set,
   * and a type-81 request parsed by readQueryRequest leaves start, limit and context id at 0.
   */
  public static class PagingQuery {
      private IndexQuery query;
      private int start;
      private int limit;
      private long queryContextId;
      
      public IndexQuery getQuery() {
          return query;
      }
      public void setQuery(IndexQuery query) {
          this.query = query;
      }
      public int getStart() {
          return start;
      }
      public void setStart(int start) {
          this.start = start;
      }
      public int getLimit() {
          return limit;
      }
      public void setLimit(int limit) {
          this.limit = limit;
      }
      public long getQueryContextId() {
          return queryContextId;
      }
      public void setQueryContextId(long queryContextId) {
          this.queryContextId = queryContextId;
      }
  }
}
