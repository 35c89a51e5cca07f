/*
 * Client for a sharded index kept in an HBase table. It writes index requests as Puts, batching
 * them by host and region and retrying on shard service failures. It runs queries as Gets that
 * carry an index query filter, sent either to one delegate shard per host or to a single shard,
 * and merges the returned counts, entity ids and scores into an EntityKeySet. Shard metadata
 * (shard keys and shard ids taken from region start keys) is loaded lazily from the region locator
 * under one shared lock and then cached. The per-host delegate map is dropped when a region is not
 * serving, so the next packed query rebuilds it. The follow-up calls listKeys and pagingQuery look
 * shards up in the cached id-to-key map, so a query must have loaded that map before they are
 * called.
 */
package org.allenex.ipc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.client.EntityKeySet;
import org.allenex.client.IndexQuery;
import org.allenex.client.IndexRequest;
import org.allenex.common.IndexCellWrapper;
import org.allenex.common.LemonConfig;
import org.allenex.common.LemonUtils;
import org.allenex.common.Pair;
import org.allenex.filter.IndexQueryFilter;
import org.allenex.index.ShardServiceException;
import org.allenex.shard.ShardUtils;

public class LemonClient {
  private static final Log LOG = LogFactory.getLog(LemonClient.class);

  /**
   * Milliseconds to sleep before the single retry of a query that hit NotServingRegionException.
   */
  private static final long RETRY_WAIT = 100L;
  /**
   * Length of the random letter suffix in the batch request tag, which appears only in retry log
   * lines.
   */
  private static final int UUID_STR_LEN = 10;

  /**
   * Guards the lazy loading of regionLocator, the shard key cache and delegateRegions, so that
   * concurrent callers build each one only once.
   */
  private final Object lock = new Object();

  private final Connection connection;
  private TableName indexTableName;

  private boolean dumpMetrics;

  /**
   * Stays null if the constructor lookup failed; getLocator then tries the lookup again on first
   * use.
   */
  private RegionLocator regionLocator;

  /**
   * Shard id to shard key, built from region start keys; listKeys and pagingQuery use it to
   * address a shard by id.
   */
  private Map<Integer, byte[]> shardId2KeyMap;

  /**
   * Host name to the shard key of the first region listed for that host. A null value means the
   * next packed query rebuilds it; query failures reset it to null.
   */
  private volatile Map<String, byte[]> delegateRegions;

  /**
   * Reverse of shardId2KeyMap. It is a TreeMap with a byte comparator because byte[] uses identity
   * equals and hashCode, so a HashMap lookup would miss equal keys held in different arrays.
   */
  private Map<byte[], Integer> shardKey2IdMap;

  /**
   * Shard keys sorted in byte order. The array index is the shard index that selectFirstShard
   * picks and that convertResults rotates from.
   */
  private byte[][] shardStartKeys;

  /**
   * Written last in loadShardKeyCache. Because it is volatile, a reader that sees true also sees
   * the maps and key array written before it.
   */
  private volatile boolean shardKeyCacheLoaded;

  private int batchIndexRetryTimes;

  private int batchIndexInterval;

  /**
   * Passed as the reload flag to getRegionLocation; true asks the locator for a fresh location
   * instead of a cached one.
   */
  private boolean regionLocatorReload;

  /**
   * When this is set, shards missing from a packed query's counts are not marked failed.
   */
  private String cbcPrefixQueryField;

  private boolean dumpTracingLogs;
  
  public LemonClient(TableName indexTableName, Connection connection) {
    this(indexTableName, connection, false);
  }

  /**
   * Reads every tuning value from the connection's configuration. If the region locator cannot be
   * obtained here, the failure is only logged and getLocator retries later.
   */
  public LemonClient(TableName indexTableName, Connection connection, boolean dumpMetrics) {
    this.connection = connection;
    this.indexTableName = indexTableName;
    this.dumpMetrics = dumpMetrics;
    this.batchIndexRetryTimes = connection.getConfiguration().
            getInt(LemonConfig.BATCHINDEX_RETRY_TIMES, LemonConfig.BATCHINDEX_RETRY_TIMES_DEFAULT);
    this.batchIndexInterval = connection.getConfiguration().getInt(
            LemonConfig.BATCHINDEX_RETRY_INTERVAL, LemonConfig.BATCHINDEX_RETRY_INTERVAL_DEFAULT);
    this.regionLocatorReload = connection.getConfiguration().getBoolean(
            LemonConfig.CLIENT_REGION_LOCATION_RELOAD,
            LemonConfig.DEFAULT_CLIENT_REGION_LOCATION_RELOAD);
    this.cbcPrefixQueryField = connection.getConfiguration()
            .get(LemonConfig.CBC_PREFIX_QUERY_FIELD);
    this.dumpTracingLogs = connection.getConfiguration()
            .getBoolean(LemonConfig.QUERY_DUMP_TRACING, LemonConfig.DEFAULT_QUERY_DUMP_TRACING);
    try {
      this.regionLocator = this.connection.getRegionLocator(indexTableName);
    } catch (IOException e) {
      LOG.warn("Get RegionLocator failed");
    }
  }

  /**
   * Groups the requests by host and region and puts them into the index table,
   * retrying when a shard service failure is reported.
   */
  public void batchIndex(List<IndexRequest> requests) throws IOException {
    // Null requests fail with NullPointerException and an empty list fails with
    // IllegalArgumentException, before any table is opened.
    Preconditions.checkNotNull(requests);
    Preconditions.checkArgument(requests.size() > 0, "Empty index requests");

    try (Table table = connection.getTable(indexTableName)) {
      // Tag that ties this batch's retry log lines together; it is not sent to the table.
      String uuid = System.currentTimeMillis() + "-"
              + RandomStringUtils.randomAlphabetic(UUID_STR_LEN);
      // Attempt counter starting at 1. The loop makes at most batchIndexRetryTimes attempts, and
      // if that setting is 0 or less no put is ever sent.
      int retries = 1;
      while (retries <= batchIndexRetryTimes) {
        // Grouping is redone on every attempt, so an attempt made after the region cache is
        // cleared is grouped against freshly looked-up locations.
        List<Put> puts = RpcRequestWrapper.wrapIndexRequests(groupRequests(requests));
        try {
          table.put(puts);
          break;
        } catch (RetriesExhaustedWithDetailsException errorWithDetails) {
          // Only the first failed action's cause decides whether to retry; any other cause is
          // rethrown at once.
          Throwable throwable = errorWithDetails.getCause(0);
          if (throwable instanceof ShardServiceException) {
            // The post-increment compares before counting up. With batchIndexRetryTimes 3, the
            // first failure gives 1>=3 false (retries becomes 2), the second gives 2>=3 false
            // (becomes 3), and the third gives 3>=3 true and throws, so three attempts are made in
            // all.
            if (retries ++ >= batchIndexRetryTimes) {
              throw errorWithDetails;
            }
            LOG.warn("request[" + uuid + "], retry to batchIndex "+ retries +" times.");
            try {
              Thread.sleep(batchIndexInterval);
            } catch (InterruptedException e) {
              LOG.warn(e);
              // An interrupted wait ends the retries and keeps the interrupt for the caller.
              Thread.currentThread().interrupt();
              throw errorWithDetails;
            }
            // Drops the connection's cached locations for the index table so the next grouping
            // looks the regions up again.
            clearShardCache();
          } else {
            throw errorWithDetails;
          }
        }
      }
    }
  }

  /**
   * Clears only the connection-level region cache; the shard maps and delegateRegions held by this
   * client are left as they are.
   */
  private void clearShardCache() {
    if(this.connection instanceof ClusterConnection) {
      if(LOG.isInfoEnabled()) {
        LOG.info("Clear region cache of table " + indexTableName);
      }
      ClusterConnection cc = (ClusterConnection)connection;
      cc.clearRegionCache(indexTableName);
    } else {
      LOG.error("clear region cache failure");
    }
  }

  /**
   * Sends one request as a single Put, with no grouping by region and no retry.
   */
  public void index(IndexRequest request) throws IOException {
    Preconditions.checkNotNull(request);

    Put put = RpcRequestWrapper.wrapIndexRequest(request);
    try (Table table = connection.getTable(indexTableName)) {
      table.put(put);
    }
  }

  public EntityKeySet query(IndexQuery request) throws IOException {
    // Loads the shard keys on first use and throws IOException if the table has no regions, which
    // also keeps selectFirstShard from dividing by zero.
    ensureShardKeysInitialized();

    // The request id is the current time in milliseconds. Result rows must carry this same value,
    // which convertResult and convertResults check.
    long requestID = System.currentTimeMillis();
    // Chosen from the query's hash, so the same query always starts at the same shard while the
    // shard layout stays unchanged.
    int firstShard = selectFirstShard(request, shardStartKeys);
    byte[] shardKey = shardStartKeys[firstShard];
    if (dumpTracingLogs) {
      LOG.info("random select delegated shard is " + Bytes.toString(shardKey));
    }

    IndexQueryFilter.Builder fb = IndexQueryFilter.builder().setRequestId(requestID)
            .setRequest(request);

    // A sampling query goes only to the chosen shard and is read back by convertResult, as a
    // single-shard answer.
    if (request.isSampling()) {
      IndexQueryFilter filter = fb.build();
      Result result = sendSingleShardQueryRequest(requestID, shardKey, filter, true);
      return convertResult(requestID, request, result);
    }

    // Other queries go to one delegate region per host, and the start shard is carried in the
    // filter.
    IndexQueryFilter filter = fb.setStartShard(shardKey).build();
    Result[] results = sendPackedQueryRequest(requestID, filter, true);
    return convertResults(requestID, request, results, firstShard);
  }

  /**
   * Fetches the entity keys for the given ids from one shard. An empty or null result gives an
   * empty list, and a result with more than one cell fails the state check.
   */
  public List<byte[]> listKeys(long requestId, int shard, List<Integer> ids) throws IOException {
    Get get = RpcRequestWrapper.wrapListKeysRequest(shardId2KeyMap.get(shard), requestId, ids);

    try (Table table = connection.getTable(indexTableName)) {
      Result result = table.get(get);
      if (result == null || result.isEmpty()) {
        return Lists.newArrayList();
      }
      List<Cell> cells = result.listCells();
      Preconditions.checkState(cells.size() == 1);

      return IndexCellWrapper.readEntityKeys(cells.get(0));
    }
  }

  public List<byte[]> pagingQuery(long requestId, IndexQuery query, int shard,
                                  int start, int limit) throws IOException {
    Preconditions.checkArgument(requestId > 0);
    // A start of 0 is rejected, as are a zero or negative request id or limit.
    Preconditions.checkArgument(start > 0);
    Preconditions.checkArgument(limit > 0);

    byte[] shardKey = shardId2KeyMap.get(shard);
    Get get = RpcRequestWrapper.wrapPagingQueryRequest(requestId, query, shardKey, start, limit);

    try (Table table = connection.getTable(indexTableName)) {
      Result result = table.get(get);
      if (result == null || result.isEmpty()) {
        return Lists.newArrayList();
      }
      List<Cell> cells = result.listCells();
      Preconditions.checkState(cells.size() == 1);

      return IndexCellWrapper.readEntityKeys(cells.get(0));
    }
  }

  /**
   * Builds one Get per shard in groupedIds order and pairs each result back by position. It
   * returns null, without querying, as soon as any shard id is not in the cached map.
   */
  public List<Pair<Integer, List<byte[]>>> listKeys(long requestId,
      List<Pair<Integer, List<Integer>>> groupedIds) throws IOException {
    List<Get> gets = new ArrayList<>(groupedIds.size());

    for (Pair<Integer, List<Integer>> p : groupedIds) {
      byte[] key = shardId2KeyMap.get(p.getKey());
      if (key == null) {
        LOG.error("Unknown shard id: " + p.getKey());
        return null;
      }
      gets.add(RpcRequestWrapper.wrapListKeysRequest(key, requestId, p.getValue()));
    }

    List<List<byte[]>> keys = executeListKeysQuery(gets);
    List<Pair<Integer, List<byte[]>>> pairs = new ArrayList<>();
    // Positional pairing relies on table.get returning one Result per Get, in the same order as
    // the Gets.
    for (int i = 0; i < keys.size(); i++) {
      Pair<Integer, List<Integer>> p = groupedIds.get(i);
      pairs.add(new Pair<>(p.getKey(), keys.get(i)));
    }

    return pairs;
  }

  /** Use specified shard key to do paging query. */
  public List<Pair<Integer, List<byte[]>>> pagingQuery(long requestId, IndexQuery query,
      List<Pair<Integer, Pair<Integer, Integer>>> keysPerShard) throws IOException {
    // Paging windows are given per shard id as a pair of integers and mapped to shard keys before
    // wrapping, keeping the order of keysPerShard.
    Preconditions.checkArgument(requestId > 0);
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(keysPerShard);

    List<Get> gets = RpcRequestWrapper.wrapPagingQueryRequest(requestId, query,
      keysPerShard.stream()
        .map(e -> new Pair<>(shardId2KeyMap.get(e.getKey()), e.getValue()))
        .collect(Collectors.toList()));

    List<List<byte[]>> keys = executeListKeysQuery(gets);
    List<Pair<Integer, List<byte[]>>> pairs = new ArrayList<>();
    // The i-th result belongs to the i-th entry of keysPerShard, because the Gets were built in
    // that order.
    for (int i = 0; i < keys.size(); i++) {
      Pair<Integer, Pair<Integer, Integer>> p = keysPerShard.get(i);
      pairs.add(new Pair<>(p.getKey(), keys.get(i)));
    }

    return pairs;
  }

  /**
   * Returns one key list per Result, in Get order. A shard that returned no cells gives an empty
   * list, so positions stay aligned with the callers' lists.
   */
  private List<List<byte[]>> executeListKeysQuery(List<Get> gets) throws IOException {
    List<List<byte[]>> mergedKeys = new ArrayList<>(gets.size());
    try (Table table = connection.getTable(indexTableName)) {
      Result[] results = table.get(gets);
      // A null result array gives an empty list, so the callers' pairing loops add nothing.
      if (results == null) {
        return mergedKeys;
      }

      for (Result result : results) {
        List<Cell> cells = result.listCells();
        if (cells == null || cells.size() == 0) {
          // No keys returned for this shard
          mergedKeys.add(Lists.newArrayList());
          continue;
        }

        Preconditions.checkState(cells.size() == 1);
        mergedKeys.add(IndexCellWrapper.readEntityKeys(cells.get(0)));
      }

      return mergedKeys;
    }
  }

  /**
   * Queries one shard. On NotServingRegionException it resets the delegate map and tries once more
   * with allowRetry false, so at most two attempts are made before the exception is rethrown.
   */
  private Result sendSingleShardQueryRequest(long requestId, byte[] shardKey,
      IndexQueryFilter queryFilter, boolean allowRetry) throws IOException {
    Get get = RpcRequestWrapper.encodingQueryRequest(shardKey, requestId, queryFilter, false);

    try {
      try (Table table = connection.getTable(indexTableName)) {
        return table.get(get);
      }
    } catch (NotServingRegionException e) {
      // Resetting the delegate map here makes the next packed query rebuild it from the locator,
      // even though this path does not use it.
      delegateRegions = null;
      LOG.warn("Found not serving region exception while doing packed query request. "
        + "Allow retry: " + allowRetry);
      if (allowRetry) {
        try {
          Thread.sleep(RETRY_WAIT);
        } catch (InterruptedException e2) {
          // Ignore
        }
        return sendSingleShardQueryRequest(requestId, shardKey, queryFilter, false);
      } else {
        throw e;
      }
    }
  }

  private Result[] sendPackedQueryRequest(long requestId, IndexQueryFilter queryFilter,
      boolean allowRetry) throws IOException {
    // A local copy, so the Gets of this request stay consistent even if another thread resets the
    // field during the call.
    Map<String, byte[]> delegateRegions = getDelegateRegions();
    List<Get> gets = delegateRegions.entrySet()
      .stream()
      .map(e -> RpcRequestWrapper.encodingQueryRequest(
        e.getValue(), requestId, queryFilter, true))
      .collect(Collectors.toList());

    // A table with no region locations yields no delegates and therefore no Gets, which is
    // reported as an IOException.
    if (gets == null || gets.size() == 0) {
      throw new IOException("Build query Gets failed");
    }

    try {
      try (Table table = connection.getTable(indexTableName)) {
        return table.get(gets);
      }
    } catch (NotServingRegionException e) {
      // Resets the field, not the local copy, so the retry calls getDelegateRegions and rebuilds
      // the host map from current locations.
      this.delegateRegions = null;
      LOG.warn("Found not serving region exception while doing packed query request. "
              + "Allow retry: " + allowRetry);
      if (allowRetry) {
        try {
          Thread.sleep(RETRY_WAIT);
        } catch (InterruptedException e2) {
          // Ignore
        }
        return sendPackedQueryRequest(requestId, queryFilter, false);
      } else {
        throw e;
      }
    }
  }

  /**
   * Loads the cache only once per client; after that, only the emptiness check runs.
   */
  private void ensureShardKeysInitialized() throws IOException {
    if (!shardKeyCacheLoaded) {
      loadShardKeyCache();
    }
    if (shardStartKeys == null || shardStartKeys.length == 0) {
      throw new IOException("It seems that table does not exist");
    }
  }

  /**
   * Double-checked: the flag is tested again under the lock, so threads that were waiting return
   * without reloading.
   */
  private void loadShardKeyCache() throws IOException {
    synchronized (lock) {
      if (shardKeyCacheLoaded) {
        return;
      }
      List<HRegionLocation> locs = getLocator().getAllRegionLocations();
      final Map<Integer, byte[]> id2KeyMap = new HashMap<>();
      final Map<byte[], Integer> key2IdMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
      List<byte[]> startKeys = new ArrayList<>(locs.size());
      for (HRegionLocation hrl : locs) {
        HRegionInfo r = hrl.getRegionInfo();
        // A shard key is derived from each region's start key, and a shard id is generated from
        // the region itself; both maps are filled so either one can be looked up from the other.
        byte[] shardKey = LemonUtils.getShardKey(r.getStartKey());
        startKeys.add(shardKey);
        int shardId = ShardUtils.generateShardId(r);
        id2KeyMap.put(shardId, shardKey);
        key2IdMap.put(shardKey, shardId);
      }
      // Locations may come back in any order; sorting fixes shard indexes to byte order of the
      // shard keys.
      Collections.sort(startKeys, (o, o2) -> Bytes.compareTo(o, o2));
      this.shardStartKeys = startKeys.toArray(new byte[startKeys.size()][]);
      this.shardId2KeyMap = id2KeyMap;
      this.shardKey2IdMap = key2IdMap;
      this.shardKeyCacheLoaded = true;
    }
  }

  /**
   * Returns the cached map once it is set. Otherwise it builds the same maps and key array as
   * loadShardKeyCache, under the same lock, with the map's nullness as the only check.
   */
  private Map<Integer, byte[]> getShardId2KeyMap() throws IOException {
    if (shardId2KeyMap != null) {
      return shardId2KeyMap;
    }

    synchronized (lock) {
      if (shardId2KeyMap != null) {
        return shardId2KeyMap;
      }

      List<HRegionLocation> locs = getLocator().getAllRegionLocations();
      final Map<Integer, byte[]> id2KeyMap = new HashMap<>();
      final Map<byte[], Integer> key2IdMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
      List<byte[]> startKeys = new ArrayList<>(locs.size());
      for (HRegionLocation hrl : locs) {
        HRegionInfo r = hrl.getRegionInfo();
        byte[] shardKey = LemonUtils.getShardKey(r.getStartKey());
        startKeys.add(shardKey);
        int shardId = ShardUtils.generateShardId(r);
        id2KeyMap.put(shardId, shardKey);
        key2IdMap.put(shardKey, shardId);
      }
      Collections.sort(startKeys, (o, o2) -> Bytes.compareTo(o, o2));
      this.shardStartKeys = startKeys.toArray(new byte[startKeys.size()][]);
      this.shardId2KeyMap = id2KeyMap;
      this.shardKey2IdMap = key2IdMap;
    }
    return shardId2KeyMap;
  }

  /**
   * Merges the per-host answers of a packed query. Counts are summed per shard, with duplicates
   * and failures excluded. Entity ids are kept per shard and score lists are merged by score. Up
   * to the caching limit of ids are then cached, taken shard by shard starting at startShardIndex,
   * or in score order for scoring queries.
   */
  private EntityKeySet convertResults(long requestId, IndexQuery request, Result[] results,
      int startShardIndex) throws IOException {
    Preconditions.checkArgument(results != null && results.length > 0);
    EntityKeySet.Builder builder = EntityKeySet.builder();
    builder.setRequestId(requestId);
    builder.setQuery(request);
    builder.setClient(this);
    // Total shard count for the key set is the number of shard ids known from the region
    // locations.
    builder.setShards(getShardId2KeyMap().size());

    boolean countOnly = request.isCountOnly();

    Map<Integer, List<Integer>> idsPerShard = null;
    Map<Integer, List<Long>> scoreMapToIds = null;
    if (!countOnly) {
      idsPerShard = new HashMap<>();
      // Descending comparator, so iterating this map visits the highest score first.
      scoreMapToIds = Maps.newTreeMap((o1, o2) -> o2.compareTo(o1));
    }

    Map<Integer, Integer> countPerShard = new HashMap<>();

    int total = 0;
    for (Result result : results) {
      // A host that returned nothing, or a result without a row, contributes no counts or ids.
      if (result == null || result.getRow() == null) {
        continue;
      }
      // The row holds the request id as an 8-byte long; a result for any other request fails with
      // IllegalStateException.
      Preconditions.checkState(requestId == Bytes.toLong(result.getRow()));
      CellScanner scanner = result.cellScanner();
      while (scanner.advance()) {
        Cell cell = scanner.current();
        ByteBuffer buffer = ByteBuffer.wrap(cell.getQualifierArray(),
          cell.getQualifierOffset(), cell.getQualifierLength());
        if (Bytes.equals(IndexCellWrapper.QUALIFIER_COUNT, buffer)) {
          List<IndexCellWrapper.Count> cl = IndexCellWrapper.readCount(cell);
          for(IndexCellWrapper.Count c : cl) {
            int sc = c.getCount();
            // The first report for a shard wins; a later report of the same shard id, for example
            // from a second host after a region move, is ignored.
            if(countPerShard.get(c.getShardId()) != null) {
              LOG.warn("maybe region move, duplicated "
                      + "returned Shard:" + c.getShardId() + ", request id:" + requestId);
              continue;
            }
            // A failed shard is recorded but not added to total or countPerShard, so it gets no
            // shard count below.
            if (c.isFailed()) {
              LOG.warn("Shard: " + c.getShardId() + " failed ," + "request id:" + requestId);
              builder.addFailureShard(c.getShardId());
              continue;
            }
            total += sc;
            if (LOG.isDebugEnabled()) {
              LOG.debug("Shard: " + c.getShardId() + ", Count: " + sc +
                      ", request id:" + requestId);
            }
            countPerShard.put(c.getShardId(), sc);
          }
        }

        // Count-only queries read count cells only, so the id and score maps are never touched
        // (they are null here).
        if (countOnly) {
          continue;
        }

        if (Bytes.equals(IndexCellWrapper.QUALIFIER_ENTITYLIST, buffer)) {
          List<IndexCellWrapper.EntityList> el = IndexCellWrapper.readEntityList(cell);
          for (IndexCellWrapper.EntityList e : el) {
            int shard = e.getShardId();
            if (e.getIds() == null) {
              continue;
            }
            // If two entity lists arrive for the same shard, the later one replaces the earlier.
            idsPerShard.put(shard, e.getIds());
          }
        }

        if (Bytes.equals(IndexCellWrapper.QUALIFIER_SCORELIST, buffer)) {
          Map<Integer, List<Long>>  scoreMap = IndexCellWrapper.readScoreList(cell);
          // score => encoded ids
          for (Map.Entry<Integer, List<Long>> entry : scoreMap.entrySet()) {
            // Lists for the same score from different hosts are appended into the first list
            // stored.
            List<Long> ids = scoreMapToIds.get(entry.getKey());
            if (ids == null) {
              ids = entry.getValue();
              scoreMapToIds.put(entry.getKey(), ids);
            } else {
              ids.addAll(entry.getValue());
            }
          }
        }
      }
    }

    /**
     * Do not check failure shard for CBC query.
     */
    if (shardId2KeyMap.size() != countPerShard.size() &&
            StringUtils.isEmpty(cbcPrefixQueryField)) {
      // Any known shard that neither reported a count nor was already marked failed is added as a
      // failure.
      recheckFailureShard(builder, countPerShard, requestId);
    }

    int ss = shardStartKeys.length;
    int count = 0;

    int caching = request.getCaching();
    // A caching value of 0 or less falls back to a limit of 32 ids.
    int limit = (caching > 0) ? caching : 32;
    builder.setCaching(limit);
    for (int i = 0; i < ss; i++) {
      // Rotates through all shards from the start index; with 4 shards and a start of 2, the order
      // is 2, 3, 0, 1.
      int index = (startShardIndex + i) % ss;
      byte[] startKey = shardStartKeys[index];
      int si = shardKey2IdMap.get(startKey);

      Integer sc = countPerShard.get(si);
      if (sc != null) {
        builder.addShardCount(si, sc);
      }

      // Shard counts are added for every shard, while ids are cached only until the limit is
      // reached, and never for count-only or scoring queries.
      if (countOnly || count >= limit || request.isScoring()) {
        continue;
      }

      List<Integer> ids = idsPerShard.get(si);
      if (ids == null) {
        continue;
      }

      // With a limit of 32 and two shards of 20 ids each, all 20 ids come from the first shard in
      // rotation and 12 from the second, and then caching stops.
      for (int id : ids) {
        builder.cachingEntityId(si, id);
        if (++count == limit) {
          break;
        }
      }
    }
    
    // For scoring queries, encoded ids are cached from the highest score downward across all
    // shards until the limit is reached.
    if (request.isScoring()) {
      for(Map.Entry<Integer, List<Long>> entry : scoreMapToIds.entrySet()) {
        if (count >= limit) {
          break;
        }
        for (long encodedId : entry.getValue()) {
          if (count >= limit) {
            break;
          }
          builder.cachingEntityId(encodedId);
          count++;
        }
      }
    }

    // Total covers only shards that reported successfully, each counted once.
    builder.setCount(total);
    return builder.build();
  }

  /**
   * Reads a single-shard answer. The result must be non-empty and carry the request id, and each
   * count or entity-list cell must hold exactly one entry, or a precondition fails.
   */
  private EntityKeySet convertResult(long requestId, IndexQuery request,
      Result result) throws IOException {
    Preconditions.checkArgument(result != null && result.size() != 0);
    Preconditions.checkArgument(requestId == Bytes.toLong(result.getRow()));

    EntityKeySet.Builder builder = EntityKeySet.builder();
    builder.setQuery(request);
    builder.setShards(1);
    builder.setRequestId(requestId);
    builder.setClient(this);
    CellScanner scanner = result.cellScanner();
    while(scanner.advance()) {
      Cell cell = scanner.current();
      ByteBuffer buffer = ByteBuffer.wrap(cell.getQualifierArray(),
              cell.getQualifierOffset(), cell.getQualifierLength());
      if (Bytes.equals(IndexCellWrapper.QUALIFIER_COUNT, buffer)) {
        List<IndexCellWrapper.Count> cl = IndexCellWrapper.readCount(cell);
        Preconditions.checkState(cl.size() == 1);
        IndexCellWrapper.Count cc = cl.get(0);
        int c = cc.getCount();
        // The one shard's count becomes the total; a failed shard still has its count recorded
        // before being marked failed.
        builder.setCount(c);
        builder.addShardCount(cc.getShardId(), c);
        if (cc.isFailed()) {
          builder.addFailureShard(cc.getShardId());
        }
      }

      if (request.isCountOnly()) {
        continue;
      }
      if (Bytes.equals(IndexCellWrapper.QUALIFIER_ENTITYLIST, buffer)) {
        List<IndexCellWrapper.EntityList> el = IndexCellWrapper.readEntityList(cell);
        Preconditions.checkState(el.size() == 1);
        IndexCellWrapper.EntityList ce = el.get(0);
        int shard = ce.getShardId();
        List<Integer> ids = ce.getIds();
        if (ids == null) {
          continue;
        }
        // Caching is set to the number of ids the shard returned, and all of them are cached.
        builder.setCaching(ids.size());
        for (int id : ce.getIds()) {
          builder.cachingEntityId(shard, id);
        }
      } else if(Bytes.equals(IndexCellWrapper.QUALIFIER_ENTITYKEYS, buffer)) {
        // An entity-keys cell supplies the keys directly, so no later listKeys call is needed for
        // them.
        List<byte[]> keys = IndexCellWrapper.readEntityKeys(cell);
        builder.setCachedKeys(keys);
      }
    }
    return builder.build();
  }

  private void recheckFailureShard(EntityKeySet.Builder builder,
                                   Map<Integer, Integer> countPerShard, long requestId) {

    List<Integer> failureShard = builder.getFailureShard();
    // Covers every shard known from the region locations; shards already marked failed are skipped
    // so that none is added twice.
    for (Integer shardId : shardId2KeyMap.keySet()) {
      if (!countPerShard.containsKey(shardId)
              && (failureShard == null || !failureShard.contains(shardId))) {
        builder.addFailureShard(shardId);
        LOG.warn("maybe region move, Shard:" + shardId
                + " result is absent, requestId: " + requestId);
      }
    }
  }

  /**
   * Returns the locator from the constructor if it was obtained; otherwise it is looked up once
   * under the lock, and a failure is logged and rethrown for the next caller to retry.
   */
  private RegionLocator getLocator() throws IOException {
    if (regionLocator != null) {
      return regionLocator;
    }

    synchronized (lock) {
      if (regionLocator != null) {
        return regionLocator;
      }

      try {
        regionLocator = connection.getRegionLocator(indexTableName);
        return regionLocator;
      } catch (IOException e) {
        LOG.warn("Get RegionLocator failed");
        throw e;
      }
    }
  }

  private Map<String, byte[]> getDelegateRegions() throws IOException {
    // Read once, since a failed query may clear the field at any time.
    Map<String, byte[]> current = this.delegateRegions;
    if (current != null) {
      return current;
    }

    synchronized (lock) {
      current = this.delegateRegions;
      if (current != null) {
        return current;
      }

      try {
        Map<String, byte[]> delegateRegions = new HashMap<>();
        List<HRegionLocation> locs = getLocator().getAllRegionLocations();
        for (HRegionLocation loc : locs) {
          String host = loc.getHostname();
          // Only the first region listed for a host becomes its delegate; later regions on the
          // same host are skipped.
          if (!delegateRegions.containsKey(host)) {
            delegateRegions.put(host, LemonUtils.getShardKey(loc.getRegionInfo()
                    .getStartKey()));
          }
        }
        this.delegateRegions = delegateRegions;
        return delegateRegions;
      } catch (IOException e) {
        LOG.warn("Load/Update delegate regions failed", e);
        throw e;
      }
    }
  }

  /**
   * Groups requests by host name and then by region, keeping their input order within each region.
   * Any request with an empty row or a non-positive byte size throws IllegalArgumentException.
   */
  public Map<String, Map<HRegionInfo, List<IndexRequest>>>
      groupRequests(List<IndexRequest> requests) throws IOException{
    Map<String, Map<HRegionInfo, List<IndexRequest>>> hostMap = new HashMap<>();

    for (IndexRequest req : requests) {
      byte[] row = req.getRow();
      Preconditions.checkArgument(row != null && row.length > 0);
      Preconditions.checkArgument(req.getBytes() > 0);

      // Each row is located separately; the regionLocatorReload setting decides whether the cached
      // location may be used.
      HRegionLocation loc = getLocator().getRegionLocation(row, regionLocatorReload);
      String hc = loc.getHostname();
      HRegionInfo ri = loc.getRegionInfo();

      Map<HRegionInfo, List<IndexRequest>> regionMap = hostMap.get(hc);
      if (regionMap == null) {
        regionMap = new HashMap<HRegionInfo, List<IndexRequest>>();
        hostMap.put(hc, regionMap);
      }

      List<IndexRequest> rl = regionMap.get(ri);
      if (rl == null) {
        rl = new ArrayList<>();
        regionMap.put(ri, rl);
      }

      rl.add(req);
    }

    return hostMap;
  }

  /**
   * The remainder is taken before the absolute value, so the result stays in range: a hash of -7
   * with 4 shards gives -3 and then 3. The callers ensure the array is non-empty.
   */
  private static int selectFirstShard(IndexQuery request, byte[][] shardStartKeys) {
    return Math.abs(request.getQuery().hashCode() % shardStartKeys.length);
  }

  private Result[] sendQueryRequestPerRegion(IndexQueryFilter queryFilter)
      throws IOException {
    Map<Integer, byte[]> shardKeys = getShardId2KeyMap();
    List<Get> gets = shardKeys.values()
      .stream()
      .map(k -> new Get(k).setFilter(queryFilter))
      .collect(Collectors.toList());
    try (Table table = connection.getTable(indexTableName)) {
      return table.get(gets);
    }
  }
}
