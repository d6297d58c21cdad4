package com.pelrerex.hbase;

import com.pelrerex.access.HConfiguration;

import java.io.IOException;

import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.zookeeper.KeeperException;

/**
 * Stand-in for the database's ZooKeeper access: one connection to the quorum of the shared
 * Configuration.
 */
public class ZkUtils {

    private static RecoverableZooKeeper zooKeeper;

    public static synchronized RecoverableZooKeeper getRecoverableZooKeeper() throws IOException {
        if (zooKeeper == null) {
            zooKeeper = ZKUtil.connect(HConfiguration.unwrapDelegate(), event -> { });
        }
        return zooKeeper;
    }

    public static byte[] getData(String path) throws IOException, KeeperException, InterruptedException {
        return getRecoverableZooKeeper().getData(path, false, null);
    }

    public static void setData(String path, byte[] data, int version) throws IOException, KeeperException, InterruptedException {
        getRecoverableZooKeeper().setData(path, data, version);
    }
}
