package com.pelrerex.access.api;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.access.hbase.HBaseTableDescriptor;
import com.pelrerex.storage.RangedClientPartition;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.spark_project.guava.collect.Lists;

/**
 * Stand-in for the database's table administration, over an HBase Admin.
 */
public class PartitionAdmin {

    private final Connection connection;

    public PartitionAdmin(Connection connection) {
        this.connection = connection;
    }

    /**
     * The name is namespace-qualified, "ns:table".
     */
    public TableDescriptor getTableDescriptor(String name) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            return new HBaseTableDescriptor(admin.getTableDescriptor(TableName.valueOf(name)));
        }
    }

    /**
     * One partition per region of the table, named without namespace.
     */
    public Iterable<RangedClientPartition> allPartitions(String tableName) throws IOException {
        TableName name = TableName.valueOf(HConfiguration.getConfiguration().getNamespace(), tableName);
        List<RangedClientPartition> partitions = Lists.newArrayList();
        try (Admin admin = connection.getAdmin()) {
            for (HRegionInfo regionInfo : admin.getTableRegions(name)) {
                partitions.add(new RangedClientPartition(connection, name, regionInfo));
            }
        }
        return partitions;
    }
}
