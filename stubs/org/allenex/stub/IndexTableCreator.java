package org.allenex.stub;

import java.io.IOException;
import java.util.Optional;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessor;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.MasterObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.common.LemonConstants;
import org.allenex.common.LemonUtils;

/**
 * Stand-in for the index service's server on the master: creating a table whose descriptor has
 * lemon.index.enabled=true creates its inverted index table before createTable returns, split
 * into lemon.index.regions regions or at the comma-separated row keys of lemon.index.splits.
 * Deleting the table deletes its index table.
 */
public class IndexTableCreator implements MasterCoprocessor, MasterObserver {

    @Override
    public Optional<MasterObserver> getMasterObserver() {
        return Optional.of(this);
    }

    @Override
    public void postCreateTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableDescriptor desc,
                                RegionInfo[] regions) throws IOException {
        if (!"true".equals(desc.getValue("lemon.index.enabled"))) {
            return;
        }
        TableName indexTable = LemonUtils.getInvertedIndexTableName(desc.getTableName());
        InvertedIndexStore.drop(indexTable);
        try (Admin admin = ctx.getEnvironment().getConnection().getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(indexTable)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of(LemonConstants.INDEX_FAMILY))
                    .build(), splitKeys(desc));
        }
    }

    @Override
    public void postDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName table)
            throws IOException {
        TableName indexTable = LemonUtils.getInvertedIndexTableName(table);
        try (Admin admin = ctx.getEnvironment().getConnection().getAdmin()) {
            if (admin.tableExists(indexTable)) {
                admin.disableTable(indexTable);
                admin.deleteTable(indexTable);
            }
        }
        InvertedIndexStore.drop(indexTable);
    }

    /**
     * The split keys are in the entity table's row-key space; N regions take N-1 keys spread over
     * the first byte.
     */
    private static byte[][] splitKeys(TableDescriptor desc) {
        String splits = desc.getValue("lemon.index.splits");
        if (splits != null) {
            String[] keys = splits.split(",");
            byte[][] splitKeys = new byte[keys.length][];
            for (int i = 0; i < keys.length; i++) {
                splitKeys[i] = Bytes.toBytes(keys[i]);
            }
            return splitKeys;
        }
        int regions = Integer.parseInt(desc.getValue("lemon.index.regions"));
        byte[][] splitKeys = new byte[regions - 1][];
        for (int i = 1; i < regions; i++) {
            splitKeys[i - 1] = new byte[] {(byte) (i * 256 / regions)};
        }
        return splitKeys;
    }
}
