/*
 * Encodes and decodes the binary values of index-table cells. Each builder serializes its data
 * (per-shard counts, per-shard id lists, score-to-id maps or raw keys) into a big-endian
 * ByteBuffer. It wraps the bytes in a KeyValue whose row is the request id, under the index family
 * and a qualifier for that kind. Matching static read methods walk the same layouts back into
 * Count lists, EntityList lists, score maps or key lists. setRequestId must be called with a
 * positive value before build, since every build that produces a cell checks requestId > 0.
 */
package org.allenex.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;

/**
 * 用于包装存储在索引表中不同的Cell
 *
 */
public class IndexCellWrapper {

    /**
     * Status byte written after each count record; readCount treats any byte other than
     * COUNT_SUCCESS as failed.
     */
    private static final byte COUNT_FAILED = (byte) -1;
    private static final byte COUNT_SUCCESS = (byte) 0;

    public static final int DEFAULT_SHARDS = 16;

    /**
     * Count Cell
     */
    public static final byte[] QUALIFIER_COUNT = Bytes.toBytes("$C");
    /**
     * 分片ID-实际ID Cell
     */
    public static final byte[] QUALIFIER_ENTITYLIST = Bytes.toBytes("$E");
    /**
     * 部分实体Key Cell
     */
    public static final byte[] QUALIFIER_ENTITYKEYS = Bytes.toBytes("$K");
    /**
     * 打分分布 Cell
     */
    public static final byte[] QUALIFIER_SCORELIST = Bytes.toBytes("$S");

    
    public static CountBuilder countBuilder() {
        return new CountBuilder();
    }

    public static EntityListBuilder entityListBuilder() {
        return new EntityListBuilder();
    }

    public static EntityKeysBuilder entityKeysBuilder() {
        return new EntityKeysBuilder();
    }

    public static abstract class CellBuilder {

        protected long requestId;

        public void setRequestId(long requestId) {
            this.requestId = requestId;
        }

        public abstract Cell build();
    }

    public static class CountBuilder extends CellBuilder {

        /**
         * Records accumulate in call order, and a repeated shard id is kept as a separate record.
         */
        private List<Count> shards = new ArrayList<>(DEFAULT_SHARDS);

        public void setCount(int shardId, Integer count) {
            shards.add(new Count(shardId, count));
        }

        public void setCount(int shardId, Integer count, boolean failed) {
            shards.add(new Count(shardId, count, failed));
        }

        @Override
        public Cell build() {
            // With no shards recorded, build returns null before checking the request id, whereas
            // the other builders return a cell with an empty value.
            int ss = shards.size();
            if (ss == 0) {
                return null;
            }
            Preconditions.checkState(requestId > 0);
            // Each record is 9 bytes: shard id int, count int and a status byte, so 3 shards give
            // a 27-byte value.
            ByteBuffer buffer = ByteBuffer.allocate(ss * (Integer.BYTES + Integer.BYTES + Byte.BYTES));
            for (Count c : shards) {
                buffer.putInt(c.shardId);
                // count is an Integer that is unboxed here, so a null count throws
                // NullPointerException.
                buffer.putInt(c.count);
                buffer.put(c.failed ? COUNT_FAILED : COUNT_SUCCESS);
            }
            return new KeyValue(
                    Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_COUNT, buffer.array()
            );
        }
    }

    public static class EntityListBuilder extends CellBuilder {

        // 分片ID与索引实际的ID之间的关系
        private List<EntityList> entities;

        public EntityListBuilder() {
            this.entities = new ArrayList<>();
        }

        public void add(int shardId, List<Integer> ids) {
            this.entities.add(new EntityList(shardId, ids));
        }

        @Override
        public Cell build() {
            Preconditions.checkState(requestId > 0);
            // An empty list still yields a cell with an empty value, which readEntityList decodes
            // as an empty list.
            if (entities == null || entities.size() == 0) {
                return new KeyValue(
                        Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_ENTITYLIST, HConstants.EMPTY_BYTE_ARRAY
                );
            }
            // The buffer size is the sum of each EntityList's precomputed heapSize, for example 20
            // bytes for a shard with 3 ids.
            int bytes = 0;
            for (EntityList c : entities) {
                // shardId + id数量 + ids
                bytes += c.heapSize;
            }
            ByteBuffer buffer = ByteBuffer.allocate(bytes);
            for (EntityList c : entities) {
                buffer.putInt(c.shardId);
                int idc = c.ids.size();
                buffer.putInt(idc);
                for (Integer id : c.ids) {
                    buffer.putInt(id);
                }
            }
            return new KeyValue(
                    Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_ENTITYLIST, buffer.array()
            );
        }
    }

    /**
     * Takes its map through the constructor rather than through a factory method in the enclosing
     * class.
     */
    public static class ScoreListBuilder extends CellBuilder {
        //分数分布情况，打分为一个整数
        private Map<Integer, List<Long>> mapByScores;

        public ScoreListBuilder(Map<Integer, List<Long>> mapByScores) {
            this.mapByScores = mapByScores;
        }

        @Override
        public Cell build() {
            Preconditions.checkState(requestId > 0);
            if (mapByScores == null || mapByScores.size() == 0) {
                return new KeyValue(
                        Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_SCORELIST, HConstants.EMPTY_BYTE_ARRAY
                );
            }
            int bytes = 0;
            for (List<Long> ids : mapByScores.values()) {
                // Each score needs a 4-byte score, a 4-byte id count and 8 bytes per id, so a
                // score with 2 ids takes 24 bytes.
                bytes += Integer.BYTES + Integer.BYTES + Long.BYTES * ids.size();
            }
            ByteBuffer buffer = ByteBuffer.allocate(bytes);
            // Entries are written in the map's own iteration order; readScoreList re-sorts them by
            // descending score.
            for (Map.Entry<Integer, List<Long>> entry : mapByScores.entrySet()) {
                buffer.putInt(entry.getKey());
                int idSize = entry.getValue().size();
                buffer.putInt(idSize);
                for (Long id : entry.getValue()) {
                    buffer.putLong(id);
                }
            }
            return new KeyValue(
                    Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_SCORELIST, buffer.array()
            );
        }
    }

    public static class EntityKeysBuilder extends CellBuilder {

        // 部分实体的KEY
        private byte[][] keys;

        public EntityKeysBuilder() {

        }

        public void setKeys(byte[][] keys) {
            this.keys = keys;
        }

        @Override
        public Cell build() {
            Preconditions.checkState(requestId > 0);
            if (keys == null || keys.length == 0) {
                return new KeyValue(
                        Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_ENTITYKEYS, HConstants.EMPTY_BYTE_ARRAY
                );
            }
            int ks = keys.length;
            // Starts with 4 bytes for the key count, then adds a 2-byte length prefix plus the key
            // bytes for each key; keys of length 5 and 10 give 4 + 7 + 12 = 23 bytes.
            int bytes = Integer.BYTES;
            for (byte[] k : keys) {
                int kl = k.length;
                // Each length must fit the signed short prefix written below.
                Preconditions.checkState(kl < Short.MAX_VALUE);
                bytes += Short.BYTES;
                bytes += kl;
            }
            ByteBuffer buffer = ByteBuffer.allocate(bytes);

            buffer.putInt(ks);
            for (byte[] k : keys) {
                buffer.putShort((short) k.length);
                buffer.put(k);
            }
            return new KeyValue(
                    Bytes.toBytes(requestId), LemonConstants.INDEX_FAMILY, QUALIFIER_ENTITYKEYS, buffer.array()
            );
        }
    }

    public static List<byte[]> readEntityKeys(Cell cell) {
        Preconditions.checkNotNull(cell);
        // Rejects a cell whose qualifier is not QUALIFIER_ENTITYKEYS; the other readers do not
        // check the qualifier.
        Preconditions.checkArgument(Bytes.equals(
                QUALIFIER_ENTITYKEYS, 0, QUALIFIER_ENTITYKEYS.length,
                cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength()
        ));
        ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
        // An empty value, as EntityKeysBuilder writes when there are no keys, decodes to an empty
        // list.
        if (buffer.remaining() == 0) {
            return Lists.newArrayList();
        }
        int ks = buffer.getInt();
        List<byte[]> keys = new ArrayList<>(ks);
        for (int i = 0; i < ks; ++i) {
            // The length prefix is read back as a signed short, matching the cast used when
            // writing.
            short l = buffer.getShort();
            byte[] k = new byte[l];
            buffer.get(k);
            keys.add(k);
        }
        return keys;
    }

    /**
     * 读取COUNT Cell
     */
    public static List<Count> readCount(Cell cell) {
        Preconditions.checkNotNull(cell);
        // The copied value only sizes the list, one slot per 9-byte record; decoding wraps the
        // cell's own array directly.
        byte[] value = CellUtil.cloneValue(cell);
        int length = Integer.BYTES + Integer.BYTES + Byte.BYTES;

        List<Count> counts = new ArrayList<>(value.length / length);
        ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
        while (buffer.hasRemaining()) {
            // Java evaluates arguments left to right, so the shard id, the count and then the
            // status byte are read in their written order.
            counts.add(new Count(buffer.getInt(), buffer.getInt(), buffer.get() != COUNT_SUCCESS));
        }
        return counts;
    }

    public static List<EntityList> readEntityList(Cell cell) {
        Preconditions.checkNotNull(cell);
        // The loop expects exactly the layout EntityListBuilder writes, and a truncated value
        // makes ByteBuffer throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
        List<EntityList> entityLists = new ArrayList<>();
        while (buffer.hasRemaining()) {
            int shard = buffer.getInt();
            int ids = buffer.getInt();
            List<Integer> entities = new ArrayList<>(ids);
            for (int i = 0; i < ids; ++i) {
                entities.add(buffer.getInt());
            }
            entityLists.add(new EntityList(shard, entities));
        }
        return entityLists;
    }

    public static Map<Integer, List<Long>> readScoreList(Cell cell) {
        Preconditions.checkNotNull(cell);
        ByteBuffer buffer = ByteBuffer.wrap(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
        // The reversed comparator makes iteration run from highest score to lowest.
        Map<Integer, List<Long>> scoreMapIds = Maps.newTreeMap((first, second) -> {
            //desc order
            return second.compareTo(first);
        });
        while (buffer.hasRemaining()) {
            int score = buffer.getInt();
            int idSize = buffer.getInt();
            // If a score appears more than once in the value, its ids are appended to the existing
            // list rather than replacing it.
            List<Long> ids = scoreMapIds.get(score);
            if (ids == null) {
                ids = new ArrayList<>();
                scoreMapIds.put(score, ids);
            }
            for (int i = 0; i < idSize; ++i) {
                ids.add(buffer.getLong());
            }
        }
        return scoreMapIds;
    }


    public static class Count {
        // 分片ID
        private Integer shardId;
        // 文档数量
        private Integer count;
        // 分片是否检索失败
        private boolean failed;

        /**
         * The two-argument form records the shard as not failed.
         */
        public Count(int shardId, Integer count) {
            this.shardId = shardId;
            this.count = count;
            this.failed = false;
        }

        public Count(int shardId, Integer count, boolean failed) {
            this.shardId = shardId;
            this.count = count;
            this.failed = failed;
        }

        public Integer getShardId() {
            return shardId;
        }

        public Integer getCount() {
            return count;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    /**
     * 记录分片ID分片内索引的顺序ID
     */
    public static class EntityList {
        private Integer shardId;
        // 实际顺序
        private List<Integer> ids;
        // 占用内存
        private int heapSize;

        public EntityList(int shardId, List<Integer> ids) {
            Preconditions.checkNotNull(ids);
            this.shardId = shardId;
            this.ids = ids;
            // Sets the serialized size from the list size at construction: 4 bytes for the shard
            // id, 4 for the id count and 4 per id.
            this.heapSize += (this.ids.size() + 1 + 1) * Integer.BYTES;
        }

        public Integer getShardId() {
            return shardId;
        }

        public List<Integer> getIds() {
            return ids;
        }
    }
}
