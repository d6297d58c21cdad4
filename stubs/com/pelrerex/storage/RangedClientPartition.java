package com.pelrerex.storage;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;

/**
 * Stand-in for the database's region partition: one region of a table.
 */
public class RangedClientPartition extends ClientPartition {

    private final HRegionInfo regionInfo;

    public RangedClientPartition(Connection connection, TableName tableName, HRegionInfo regionInfo) {
        super(connection, tableName);
        this.regionInfo = regionInfo;
    }

    public HRegionInfo getRegionInfo() {
        return regionInfo;
    }

    @Override
    public String getName() {
        return regionInfo.getEncodedName();
    }

    @Override
    public byte[] getStartKey() {
        return regionInfo.getStartKey();
    }

    @Override
    public byte[] getEndKey() {
        return regionInfo.getEndKey();
    }
}
