package com.pelrerex.storage;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.spark_project.guava.collect.Lists;

/**
 * Stand-in for the database's table partition, over an HBase Connection.
 */
public class ClientPartition implements Partition {

    protected final Connection connection;
    protected final TableName tableName;

    public ClientPartition(Connection connection, TableName tableName) {
        this.connection = connection;
        this.tableName = tableName;
    }

    public Table unwrapDelegate() throws IOException {
        return connection.getTable(tableName);
    }

    @Override
    public String getName() {
        return tableName.getNameAsString();
    }

    @Override
    public String getEncodedName() {
        return getName();
    }

    @Override
    public String getTableName() {
        return tableName.getNameAsString();
    }

    @Override
    public byte[] getStartKey() {
        return HConstants.EMPTY_START_ROW;
    }

    @Override
    public byte[] getEndKey() {
        return HConstants.EMPTY_END_ROW;
    }

    /**
     * The region locations are read from hbase:meta on every call, so they are always fresh.
     */
    @Override
    public List<Partition> subPartitions(byte[] startKey, byte[] endKey, boolean refresh) throws IOException {
        List<Partition> partitions = Lists.newArrayList();
        try (RegionLocator locator = connection.getRegionLocator(tableName)) {
            for (HRegionLocation location : locator.getAllRegionLocations()) {
                byte[] regionStart = location.getRegionInfo().getStartKey();
                byte[] regionEnd = location.getRegionInfo().getEndKey();
                boolean beforeEnd = endKey == null || endKey.length == 0 || Bytes.compareTo(regionStart, endKey) < 0;
                boolean afterStart = regionEnd.length == 0 || startKey == null || Bytes.compareTo(regionEnd, startKey) > 0;
                if (beforeEnd && afterStart) {
                    partitions.add(new RangedClientPartition(connection, tableName, location.getRegionInfo()));
                }
            }
        }
        return partitions;
    }
}
