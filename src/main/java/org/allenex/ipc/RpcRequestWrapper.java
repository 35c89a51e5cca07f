/*
 * Encodes index queries, key listings and index writes as HBase Gets and Puts or as protobuf
 * messages. Query, list-keys and paging Gets share a request row made of a shard key, a request id
 * and the "!!" suffix. They carry their parameters in a filter and select hint qualifiers in the
 * index family. Writes either pack one request's terms into a length-prefixed byte array or group
 * many requests by outer key and region into a PackedIndexData message, stored under a row of
 * shard key plus current time.
 */
package org.allenex.ipc;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.common.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;
import org.allenex.common.Pair;
import org.allenex.filter.IndexQueryFilter;
import org.allenex.filter.ListKeysFilter;
import org.allenex.filter.PagingQueryFilter;
import org.allenex.protobuf.LemonServices;

public class RpcRequestWrapper {
	public static final byte[] QUERY_REQUEST_SUFFIX = Bytes.toBytes("!!");
	public static final byte[] QUERY_HINT = Bytes.toBytes("!Q!");
	public static final byte[] LISTKEYS_HINT = Bytes.toBytes("!L!");
	public static final byte[] PAGING_QUERY_HINT = Bytes.toBytes("!P!");
	public static final byte[] QUERY_PACKED_HINT = Bytes.toBytes("$P$");
	public static final byte[] PACKED_INDEX_HINT = Bytes.toBytes("$P$");
	public static final byte[] TERMS_QUALIFIER = Bytes.toBytes("$T$");
	public static final byte[] UNTAG_TERMS_QUALIFIER = Bytes.toBytes("$U$");
	
	/**
	 * Wraps the query in an IndexQueryFilter and delegates to the filter overload.
	 */
	public static Get encodingQueryRequest(byte[] shardKey, long requestId, IndexQuery request, boolean packed) {
		IndexQueryFilter filter = IndexQueryFilter.builder().setRequest(request).build();
		return encodingQueryRequest(shardKey, requestId, filter, packed);
	}
	
	public static Get encodingQueryRequest(byte[] shardKey, long requestId, IndexQueryFilter filter, boolean packed) {
		Get get = new Get(buildRequestRow(shardKey, requestId))
			.setFilter(filter)
			.addColumn(LemonConstants.INDEX_FAMILY, QUERY_HINT);
		// The packed flag adds the second hint column, so the Get asks for both QUERY_HINT and
		// QUERY_PACKED_HINT.
		if (packed) {
			get = get.addColumn(LemonConstants.INDEX_FAMILY, QUERY_PACKED_HINT);
		}
		return get;
	}
	
	public static Get wrapListKeysRequest(byte[] shardKey, long requestId,
			List<Integer> entityIds) {
		ListKeysFilter filter = ListKeysFilter.builder()
				.setEntityIds(entityIds)
				.build();
		return new Get(buildRequestRow(shardKey, requestId))
				.setFilter(filter)
				.addColumn(LemonConstants.INDEX_FAMILY, LISTKEYS_HINT);
	}
	
	/**
	 * Value layout is a short term count, then each term as a short length followed by its bytes.
	 * The buffer is sized as 2 plus getBytes plus 2 per term, which fits only when getBytes is at
	 * least the sum of the term lengths. Two terms "ab" and "c" with getBytes 3 take 2+3+4 = 9
	 * bytes.
	 */
	public static Put wrapIndexRequest(IndexRequest request) {
		final byte[] row = request.getRow();
		final int termBytes = request.getBytes();
    Preconditions.checkArgument(row != null);
    Preconditions.checkArgument(termBytes > 0);
    
    final List<byte[]> terms = request.getTerms();
    final int termCount = terms.size();
    final ByteBuffer bb = 
    		ByteBuffer.allocate(2 + termBytes + termCount * 2);
    bb.putShort((short) termCount);
    for (byte[] term : request.getTerms()) {
      bb.putShort((short) term.length);
      bb.put(term);
    }

    Put put = new Put(row);
    put.addColumn(LemonConstants.INDEX_FAMILY, TERMS_QUALIFIER, bb.array());
    return put;
	}
	
	/**
	 * Builds one Put per outer map entry. Each region of that entry becomes an IndexDataPerRegion
	 * holding its shard key and one IndexData per request, with the row, its terms and the unindex
	 * flag when set.
	 */
	public static List<Put> wrapIndexRequests(Map<String, Map<HRegionInfo,List<IndexRequest>>> groupedRequest) {
		List<Put> puts = new ArrayList<Put>(groupedRequest.size());
		for (Map.Entry<String, Map<HRegionInfo, List<IndexRequest>>> e : groupedRequest.entrySet()) {
			LemonServices.PackedIndexData.Builder packedIndexData = LemonServices.PackedIndexData.newBuilder();
			byte[] regionStartKey = null;
			for (Map.Entry<HRegionInfo, List<IndexRequest>> re : e.getValue().entrySet()) {
				LemonServices.IndexDataPerRegion.Builder dpr = LemonServices.IndexDataPerRegion.newBuilder();
				
        byte[] shardKey = LemonUtils.getShardKey(re.getKey().getStartKey());
        // The first region visited supplies the row prefix, so which shard key heads the row
        // depends on the inner map's iteration order.
        if(regionStartKey == null) {
          regionStartKey = shardKey;
        }
        dpr.setRegionStartKey(ByteString.copyFrom(shardKey));
				for (IndexRequest req : re.getValue()) {
					LemonServices.IndexData.Builder indexRecord = LemonServices.IndexData.newBuilder();
					indexRecord.setRow(ByteString.copyFrom(req.getRow()));
					if (req.isUnindex()) {
						indexRecord.setUnindex(true);
					}
					for (byte[] term : req.getTerms()) {
						indexRecord.addTerm(ByteString.copyFrom(term));
					}
					dpr.addIndexRecord(indexRecord.build());
				}
				packedIndexData.addDataPerRegion(dpr.build());
			}
			
			// Fails when an outer entry has no regions, since then no row prefix exists.
			Preconditions.checkArgument(regionStartKey != null, 
			    "impossible logic");
			
			// Row is the shard key followed by the current time in milliseconds as an 8-byte long;
			// a 3-byte shard key gives an 11-byte row.
			final Put put = new Put(ByteBuffer.allocate(regionStartKey.length + Long.BYTES).
			    put(regionStartKey).
			    putLong(System.currentTimeMillis()).
			    array());
			put.addColumn(LemonConstants.INDEX_FAMILY, TERMS_QUALIFIER, 
			    packedIndexData.build().toByteArray());
			// An empty value under PACKED_INDEX_HINT sits beside the packed term data.
			put.addColumn(LemonConstants.INDEX_FAMILY, PACKED_INDEX_HINT, 
			    LemonConstants.EMPTY);
			puts.add(put);
		}
		return puts;
	}
	
	
	public static Get wrapPagingQueryRequest(long requestId, IndexQuery query, 
			byte[] shardKey, int start, int limit) {
		// Single-shard paging requires a positive request id, a non-null shard key and query,
		// start of at least 1 and a positive limit.
		Preconditions.checkArgument(requestId > 0);
		Preconditions.checkArgument(shardKey != null);
		Preconditions.checkNotNull(query);
		Preconditions.checkArgument(start > 0);
		Preconditions.checkArgument(limit > 0);
		
		return toListKeyGet(requestId, query, shardKey, start, limit);
	}
	
	public static List<Get> wrapPagingQueryRequest(long requestId, IndexQuery query,
			List<Pair<byte[], Pair<Integer, Integer>>> keysPerShard) {
		Preconditions.checkArgument(requestId > 0);
		Preconditions.checkNotNull(query);
		Preconditions.checkArgument(keysPerShard != null && keysPerShard.size() > 0);
		
		// One Get per shard in list order. Each pair holds the shard key and a (start, limit)
		// pair, and here start may be 0.
		return keysPerShard.stream()
				.map(e -> {
					Pair<Integer, Integer> startAndLimit = e.getValue();
					int start = startAndLimit.getKey();
					int limit = startAndLimit.getValue();
					Preconditions.checkState(start >= 0);
					Preconditions.checkState(limit > 0);
					return toListKeyGet(requestId, query, e.getKey(), start, limit);
				}).collect(Collectors.toList());
	}
	
	private static Get toListKeyGet(long requestId, IndexQuery query, byte[] shardKey, 
			int start, int limit) {
		// The paging filter carries the request id as well as the query and window, and the Get
		// selects the list-keys hint column, not the query hint.
		PagingQueryFilter filter = PagingQueryFilter.builder()
				.setQuery(query)
				.setRequestId(requestId)
				.setStart(start)
				.setLimit(limit)
				.build();
		return new Get(buildRequestRow(shardKey, requestId))
				.addColumn(LemonConstants.INDEX_FAMILY, LISTKEYS_HINT)
				.setFilter(filter);
	}
	
	/**
	 * Copies the query condition, count-only, caching, scoring and request id into a QueryRequest.
	 * The start shard, sampling flag, candidate rows and weighted count are set only when present:
	 * non-null, true or non-null.
	 */
	public static LemonServices.QueryRequest encodingQueryRequest(IndexQuery request, long requestId,
			byte[] startShard) {
		Preconditions.checkNotNull(request);
		LemonServices.QueryRequest.Builder b = LemonServices.QueryRequest.newBuilder();
		b.setCondition(request.getQuery());
		b.setCountOnly(request.isCountOnly());
		b.setCaching(request.getCaching());
		b.setScoring(request.isScoring());
		b.setRequestID(requestId);
		if (startShard != null) {
			b.setStartShard(ByteString.copyFrom(startShard));
		}
		if (request.isSampling()) {
			b.setSampling(true);
		}
		List<byte[]> candidateList = request.getCandidates();
		if (candidateList != null) {
			for (byte[] candidateRowkey : candidateList) {
				b.addCandidate(ByteString.copyFrom(candidateRowkey));
			}
		}
		if (request.getWeightedCount() != null) {
		  b.setWeightedCount(request.getWeightedCount());
		}
		return b.build();
	}
	
	/**
	 * Row is the shard key, the request id as an 8-byte big-endian long, then "!!"; a 2-byte shard
	 * key gives a 12-byte row.
	 */
	private static byte[] buildRequestRow(byte[] shardKey, long requestId) {
		return ByteBuffer
				.allocate(shardKey.length + Long.BYTES + QUERY_REQUEST_SUFFIX.length)
				.put(shardKey)
				.putLong(requestId)
				.put(QUERY_REQUEST_SUFFIX)
				.array();
	}
}
