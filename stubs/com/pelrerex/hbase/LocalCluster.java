package com.pelrerex.hbase;

import com.pelrerex.access.HConfiguration;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * Stand-in for the database's cluster: a ZooKeeper and an HBase master and region server in this
 * process, on the shared Configuration, with the backup coprocessor on every region and the
 * database's namespace created. Everything lives under the folder it is given.
 */
public class LocalCluster {

    private final File dir;
    private MiniZooKeeperCluster zooKeeper;
    private LocalHBaseCluster hbase;

    public LocalCluster(File dir) {
        this.dir = dir;
    }

    public void start() throws Exception {
        Configuration conf = HConfiguration.unwrapDelegate();
        conf.set("hbase.rootdir", new File(dir, "hbase").toURI().toString());
        conf.set("hbase.tmp.dir", new File(dir, "tmp").getAbsolutePath());
        conf.setInt("hbase.master.port", 0);
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.port", 0);
        conf.setInt("hbase.regionserver.info.port", -1);
        conf.set("hbase.coprocessor.region.classes", BackupEndpointObserver.class.getName());
        zooKeeper = new MiniZooKeeperCluster(conf);
        conf.setInt("hbase.zookeeper.property.clientPort", zooKeeper.startup(new File(dir, "zookeeper")));
        hbase = new LocalHBaseCluster(conf, 1, 1);
        hbase.startup();
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            admin.createNamespace(NamespaceDescriptor.create(HConfiguration.getConfiguration().getNamespace()).build());
        }
    }

    public void stop() throws IOException {
        hbase.shutdown();
        hbase.join();
        zooKeeper.shutdown();
    }
}
