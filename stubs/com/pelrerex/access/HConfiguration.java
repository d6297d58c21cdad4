package com.pelrerex.access;

import com.pelrerex.access.api.SConfiguration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the database's configuration holder: one SConfiguration and one HBase
 * Configuration shared by the whole process, the local cluster included.
 */
public class HConfiguration {

    public static final byte[] BACKUP_DONE = Bytes.toBytes("BACKUP_DONE");

    private static final SConfiguration CONFIGURATION = new SConfiguration();
    private static final Configuration DELEGATE = HBaseConfiguration.create();

    public static SConfiguration getConfiguration() {
        return CONFIGURATION;
    }

    public static Configuration unwrapDelegate() {
        return DELEGATE;
    }
}
