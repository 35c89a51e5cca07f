package org.allenex.stub;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * Starts ZooKeeper and a real HBase (one master, one region server) in this JVM with the
 * stand-in for the index service's server loaded as coprocessors. Tests call start() once per
 * JVM; main() runs it with ZooKeeper on localhost:2181 until stopped.
 */
public final class LemonHBase {
    private static Configuration started;

    private LemonHBase() {
    }

    /**
     * Starts HBase once in this JVM and hands back the client configuration.
     */
    public static synchronized Configuration start() throws IOException, InterruptedException {
        if (started == null) {
            started = start(new File("target/lemon-hbase-test"), 0);
        }
        return new Configuration(started);
    }

    private static Configuration start(File dir, int zkPort) throws IOException, InterruptedException {
        FileUtil.fullyDelete(dir);
        Configuration conf = HBaseConfiguration.create();
        MiniZooKeeperCluster zk = new MiniZooKeeperCluster(conf);
        if (zkPort > 0) {
            zk.setDefaultClientPort(zkPort);
        }
        conf.set(HConstants.ZOOKEEPER_QUORUM, "localhost");
        conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zk.startup(new File(dir, "zookeeper")));
        conf.set(HConstants.HBASE_DIR, new File(dir, "hbase").getAbsoluteFile().toURI().toString());
        conf.setInt(HConstants.MASTER_INFO_PORT, -1);
        conf.setInt(HConstants.REGIONSERVER_INFO_PORT, -1);
        conf.setBoolean(LocalHBaseCluster.ASSIGN_RANDOM_PORTS, true);
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        conf.setStrings(CoprocessorHost.REGION_COPROCESSOR_CONF_KEY,
                IndexRegionObserver.class.getName(), EntityRegionObserver.class.getName());
        conf.set(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY, IndexTableCreator.class.getName());
        LocalHBaseCluster cluster = new LocalHBaseCluster(conf, 1, 1);
        cluster.startup();
        while (cluster.getActiveMaster() == null || !cluster.getActiveMaster().isInitialized()) {
            Thread.sleep(100);
        }
        return conf;
    }

    public static void main(String[] args) throws Exception {
        start(new File("target/lemon-hbase"), 2181);
        System.out.println("HBase with the index service stand-in is running; ZooKeeper on localhost:2181. Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
