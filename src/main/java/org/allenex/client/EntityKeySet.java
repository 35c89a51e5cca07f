package org.allenex.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.allenex.common.Bytes;
import org.allenex.common.Pair;
import org.allenex.ipc.LemonClient;

/**
 * The result of an index query: the total count, the count per shard, the cached entity ids and keys,
 * and the shards that failed. Keys beyond the caches are fetched through the client on demand.
 */
public class EntityKeySet extends ActionResponse implements Iterable<byte[]> {
  private long requestId;
  private IndexQuery query;
  private int count;
  /**
   * Each element packs a shard id in the high 32 bits and that shard's result count in the low 32
   * bits. Elements follow the global result order.
   */
  private List<Long> countPerShard;
  /**
   * Each element packs shard and entity id as encodeEntityID does. Position i is the i-th result
   * overall.
   */
  private List<Long> cachedIds;
  private List<byte[]> cachedKeys;
  private LemonClient client;
  private List<Integer> failureShard;

  EntityKeySet(long requestId, IndexQuery query, LemonClient client, int count,
               List<Long> countPerShard, List<Long> cachedIds, List<byte[]> cachedKeys, List<Integer> failureShard) {
    this.requestId = requestId;
    this.query = query;
    this.client = client;
    this.count = count;
    this.countPerShard = countPerShard;
    this.cachedIds = cachedIds;
    this.cachedKeys = cachedKeys;
    this.failureShard = failureShard;
  }

  /**
   * A failure result leaves query, client and caches null. Only isAccept() and getException() are
   * meaningful.
   */
  EntityKeySet(String message, Throwable t) {
    withRemoteException(message, t);
  }

  /**
   * Get the count of query results.
   *
   * @return The count of query results
   */
  public int getCount() {
    return count;
  }

  /**
   * Gets a list of entity keys in this response. If the response is not accepted, the returned list is empty.
   *
   * @return The list of entity keys
   */
  public KeyList listKeys() {
    // Checked first because a failure result has no query.
    if (!isAccept()) {
      return KeyList.emptyResponse();
    }

    if (query.isCountOnly()) {
      return KeyList.failureResponse("ListKeys is not supported on a count-only query");
    }

    // A non-empty key cache is returned whole. Otherwise keys are fetched for every cached id.
    if (!isKeyCachingEmpty()) {
      // query caching first
      return KeyList.normalResponse(cachedKeys);
    }
    // Return empty response if no keys has ever been fetched
    else if (query.isSampling() || isIdCachingEmpty()) {
      return KeyList.emptyResponse();
    } else {
      return listKeys(cachedIds.size());
    }
  }

  @Override
  public Iterator<byte[]> iterator() {
    // Failed, count-only or empty results never contact the client.
    if (!isAccept() || getQuery().isCountOnly() || getCount() == 0) {
      return KeyList.emptyResponse().iterator();
    } else if (getQuery().isSampling()) {
      // A sample has only its cached keys; listKeys(start, rows) fetches nothing beyond them.
      return listKeys().iterator();
    } else {
      return new Stream(this).iterator();
    }
  }

  /**
   * Gets the top N entity keys in this query, by calling {@link #listKeys(int, int)} from offset 0.
   *
   * @param topRows The top N.
   * @return A list of N entity keys
   */
  public KeyList listKeys(int topRows) {
    Preconditions.checkArgument(topRows > 0, "Rows must be a positive number");
    return listKeys(0, topRows);
  }

  /**
   * Gets keys from a range.
   *
   * @param start The start offset of the range.
   * @param rows The size of keys
   * @return The keys in the range.
   */
  public KeyList listKeys(int start, int rows) {
    Preconditions.checkArgument(start >= 0);
    Preconditions.checkArgument(rows > 0);

    KeyList keyList = null;
    boolean keyCacheEmpty = isKeyCachingEmpty();
    boolean idCacheEmpty = isIdCachingEmpty();

    if (query.isCountOnly()) {
      keyList = KeyList.failureResponse("ListKeys is not supported on a count-only query");
    } else if (count == 0) {
      keyList = KeyList.emptyResponse();
    } else if (query.isSampling()) {
      if (keyCacheEmpty) {
        keyList = KeyList.emptyResponse();
      } else if (start + rows > cachedKeys.size()) {
        keyList = KeyList.normalResponse(cachedKeys.subList(Math.min(start, cachedKeys.size()), cachedKeys.size()));
      } else {
        keyList = KeyList.normalResponse(cachedKeys.subList(start, start + rows));
      }
    }
    if (keyList != null) {
      return keyList;
    }

    //Normalize bounds
    int stop = start + rows;
    if (stop >= count) {
      stop = count;
    }

    // The key cache is used only when it covers the whole range.
    if (!keyCacheEmpty && stop <= cachedKeys.size()) {
      keyList = KeyList.normalResponse(cachedKeys.subList(start, stop));
    } else if (!idCacheEmpty && stop <= cachedIds.size()) {
      Pair<Integer, List<Integer>> p;
      List<Pair<Integer, List<Integer>>> shardAndIds = assignListKeysQuery(start, stop);
      if (shardAndIds.size() == 1) {
        p = shardAndIds.iterator().next();
        try {
          keyList = KeyList.normalResponse(client.listKeys(requestId, p.getKey(), p.getValue()));
        } catch (IOException ex) {
          keyList = KeyList.failureResponse("TopN request failed", ex);
        }
      } else {
        List<byte[]> keys = new ArrayList<>(stop - start);
        try {
          List<Pair<Integer, List<byte[]>>> groupedKeys = client.listKeys(requestId, shardAndIds);
          // Groups arrive in cached id order, so the keys keep the global order. A group with no
          // key list is skipped.
          for (Pair<Integer, List<byte[]>> gk : groupedKeys) {
            List<byte[]> gks = gk.getValue();
            if (gks == null) {
              continue;
            }
            keys.addAll(gks);
          }
          keyList = KeyList.normalResponse(keys);
        } catch (IOException ex) {
          keyList = KeyList.failureResponse("TopN request failed", ex);
        }
      }
    } else {
      List<Pair<Integer, List<byte[]>>> groupedKeys;
      List<Pair<Integer, Pair<Integer, Integer>>> pagePerShard = assignPagingQuery(start, stop);
      try {
        groupedKeys = client.pagingQuery(requestId, query, pagePerShard);
        List<byte[]> keys = new ArrayList<>(stop - start);
        for (Pair<Integer, List<byte[]>> k : groupedKeys) {
          List<byte[]> ks = k.getValue();
          if (ks == null) {
            continue;
          }
          keys.addAll(ks);
        }
        keyList = KeyList.normalResponse(keys);
      } catch (IOException ex) {
        keyList = KeyList.failureResponse("TopN request failed", ex);
      }
    }

    return keyList;
  }

  /**
   * Clear all internal caching in this response.
   */
  public void clearCaching() {
    // With both caches empty, later listKeys calls go through the client.
    if (cachedKeys != null) {
      cachedKeys.clear();
    }
    if (cachedIds != null) {
      cachedIds.clear();
    }
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("[");
    if (cachedKeys != null) {
      for (int i = 0; i < cachedKeys.size(); i++) {
        if (i > 0) {
          b.append(",");
        }
        b.append(Bytes.toString(cachedKeys.get(i)));
      }
    }
    b.append("]");

    return "EntityKeySet{" +
        "requestId=" + requestId +
        ", count=" + count +
        ", countPerShard=" + countPerShard +
        ", cachedIds=" + cachedIds +
        ", cachedKeys=" + b.toString() +
        '}';
  }

  List<Long> getCachedIds() {
    return cachedIds;
  }

  List<byte[]> getCachedKeys() {
    return cachedKeys;
  }

  /**
   * Gets shard ids meet error in the requests.
   *
   * @return The failed shard ids, or null if none failed
   */
  public List<Integer> getFailureShard() {
    return failureShard;
  }

  IndexQuery getQuery() {
    return query;
  }

  long getRequestId() {
    return requestId;
  }

  /**
   * Decoded to (shard, count) pairs. Returns null when no shard counts were set.
   */
  List<Pair<Integer, Integer>> getCountPerShard() {
    if (countPerShard == null) {
      return null;
    }

    List<Pair<Integer, Integer>> counts = new ArrayList<>(countPerShard.size());
    for (long shardAndId : countPerShard) {
      counts.add(decodeEntityID(shardAndId));
    }
    return counts;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static EntityKeySet failureResult(String message, Throwable t) {
    return new EntityKeySet(message, t);
  }

  /**
   * Groups the cached entity ids in the range by consecutive shard.
   *
   * @param start The start offset of query
   * @param stop  The stop offset of query, exclusive
   * @return Shard id and index id pairs of query
   */
  private List<Pair<Integer, List<Integer>>> assignListKeysQuery(int start, int stop) {
    List<Pair<Integer, List<Integer>>> shardAndIds = new ArrayList<>();
    int lastShardId = -1;
    List<Integer> ids = null;

    for (int i = start; i < stop; i++) {
      long encodedId = cachedIds.get(i);
      Pair<Integer, Integer> p = decodeEntityID(encodedId);
      int shard = p.getKey();
      int id = p.getValue();

      if (shard != lastShardId) {
        ids = new ArrayList<>();
        shardAndIds.add(new Pair<>(shard, ids));
        lastShardId = shard;
      }
      ids.add(id);
    }

    return shardAndIds;
  }

  /**
   * Maps a global range onto the shards, as (offset in shard, row count) per shard.
   *
   * @param start The start offset of the query
   * @param stop  The stop offset of the query
   * @return The shard assignment list
   */
  List<Pair<Integer, Pair<Integer, Integer>>> assignPagingQuery(int start, int stop) {
    Preconditions.checkArgument(stop > start, "Stop must larger than start");

    int index = 0;
    Iterator<Long> it = countPerShard.iterator();
    List<Pair<Integer, Pair<Integer, Integer>>> pairs = new ArrayList<>();

    while (index < stop && it.hasNext()) {
      long encoded = it.next();
      Pair<Integer, Integer> p = decodeEntityID(encoded);
      int shard = p.getKey();
      int shardCount = p.getValue();
      int min = index;
      int max = index + shardCount;

      if (max <= start) {
        index = max;
        continue;
      }

      int rangeStart = Math.max(min, start);
      int rangeStop = Math.min(max, stop);
      if (rangeStop > rangeStart) {
        pairs.add(new Pair<>(shard, new Pair<>(rangeStart - index, rangeStop - rangeStart)));
      }
      // When rangeStop falls short of max it equals stop, so the loop ends.
      index = rangeStop;
    }

    return pairs;
  }

  private boolean isIdCachingEmpty() {
    return cachedIds == null || cachedIds.size() == 0;
  }

  private boolean isKeyCachingEmpty() {
    return cachedKeys == null || cachedKeys.size() == 0;
  }

  public static class Builder {
    private long requestId;
    private IndexQuery query;
    private int count;
    private List<Long> countPerShard;
    private List<Integer> failureShard;
    private List<Long> cachedIds;
    private List<byte[]> cachedKeys;
    private LemonClient client;

    public Builder setRequestId(long requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setQuery(IndexQuery query) {
      this.query = query;
      return this;
    }

    public Builder setClient(LemonClient client) {
      this.client = client;
      return this;
    }

    public Builder setCount(int count) {
      this.count = count;
      return this;
    }

    /**
     * Must be called before addShardCount, which checks for this list.
     */
    public Builder setShards(int shards) {
      this.countPerShard = new ArrayList<>(shards);
      return this;
    }

    /**
     * Must be called before cachingEntityId. A caching of zero or less gives initial capacity 32.
     */
    public Builder setCaching(int caching) {
      this.cachedIds = new ArrayList<>(caching > 0 ? caching : 32);
      return this;
    }

    public Builder addShardCount(int shard, int count) {
      Preconditions.checkNotNull(countPerShard);
      this.countPerShard.add(encodeEntityID(shard, count));
      return this;
    }

    public Builder cachingEntityId(int shard, int entityId) {
      this.cachedIds.add(encodeEntityID(shard, entityId));
      return this;
    }

    public Builder cachingEntityId(long encodedEntityId) {
      this.cachedIds.add(encodedEntityId);
      return this;
    }

    public Builder setCachedKeys(List<byte[]> keys) {
        this.cachedKeys = keys;
        return this;
    }

    public Builder addFailureShard(Integer shardId) {
      if (failureShard == null) { failureShard = new ArrayList<>(); }
      failureShard.add(shardId);
      return this;
    }

    public List<Integer> getFailureShard() { return failureShard;}

    public EntityKeySet build() {
      Preconditions.checkNotNull(requestId);
      Preconditions.checkNotNull(query);
      // A count-only query never fetches keys, so it may be built without a client.
      if (!query.isCountOnly()) {
        Preconditions.checkNotNull(client);
      }

      return new EntityKeySet(requestId, query, client, count, countPerShard, cachedIds, cachedKeys, failureShard);
    }
  }

  /**
   * The id is masked so that a negative id does not sign-extend over the shard. encodeEntityID(3,
   * 7) gives 0x0000000300000007.
   */
  public static long encodeEntityID(int shard, int id) {
    return ((long)shard) << 32 | id & 0xffffffffL;
  }

  public static Pair<Integer, Integer> decodeEntityID(long shardAndId) {
    // The arithmetic shift and the int cast recover both halves, negative values included.
    int shard = (int) (shardAndId >> 32);
    int id = (int) shardAndId;
    return new Pair<>(shard, id);
  }

  /**
   * Iterates all results. It starts from listKeys() and then pages from offset in steps of the
   * query's caching size.
   */
  private class Stream implements Iterable<byte[]> {
    private EntityKeySet response;

    Stream(EntityKeySet response) {
      this.response = response;
    }

    @Override
    public Iterator<byte[]> iterator() {
      final KeyList startList = response.listKeys();
      return new Iterator<byte[]>() {
        // offset counts the keys received so far. hasNext stays true while offset is below count,
        // even when the current page is used up.
        private int offset = startList.size();
        private int count = response.getCount();
        private int caching = response.getQuery().getCaching();
        private Iterator<byte[]> keyIter = startList.iterator();

        @Override
        public boolean hasNext() {
          if (keyIter.hasNext()) {
            return true;
          } else if (offset >= count) {
            return false;
          } else {
            return true;
          }
        }

        @Override
        public byte[] next() {
          if (!keyIter.hasNext()) {
            // The caching size is passed as rows, so it must be positive or listKeys rejects it.
            KeyList keyList = response.listKeys(offset, caching);
            if (!keyList.isAccept()) {
              throw new UncheckedIOException(keyList.getException());
            }
            int ks = keyList.size();
            offset += ks;
            keyIter = keyList.iterator();
          }
          return keyIter.next();
        }
      };
    }
  }
}
