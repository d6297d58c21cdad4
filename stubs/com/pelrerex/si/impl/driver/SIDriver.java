package com.pelrerex.si.impl.driver;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.access.api.PartitionFactory;
import com.pelrerex.si.api.txn.Txn;

import java.io.IOException;

import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * Stand-in for the database's driver: the table factory over one HBase Connection, and a
 * transaction manager that only begins and commits.
 */
public class SIDriver {

    private static final SIDriver DRIVER = new SIDriver();

    private PartitionFactory tableFactory;

    public static SIDriver driver() {
        return DRIVER;
    }

    public synchronized PartitionFactory getTableFactory() throws IOException {
        if (tableFactory == null) {
            tableFactory = new PartitionFactory(ConnectionFactory.createConnection(HConfiguration.unwrapDelegate()));
        }
        return tableFactory;
    }

    public LifecycleManager lifecycleManager() {
        return new LifecycleManager();
    }

    public static class LifecycleManager {

        public Txn beginTransaction() {
            return () -> { };
        }
    }
}
