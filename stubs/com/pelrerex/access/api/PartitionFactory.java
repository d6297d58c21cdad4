package com.pelrerex.access.api;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.storage.ClientPartition;
import com.pelrerex.storage.Partition;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;

/**
 * Stand-in for the database's table factory, over one HBase Connection.
 */
public class PartitionFactory {

    private final Connection connection;

    public PartitionFactory(Connection connection) {
        this.connection = connection;
    }

    public PartitionAdmin getAdmin() {
        return new PartitionAdmin(connection);
    }

    public Partition getTable(TableName tableName) {
        return new ClientPartition(connection, tableName);
    }

    /**
     * The name is given without namespace.
     */
    public Partition getTable(String name) {
        return getTable(TableName.valueOf(HConfiguration.getConfiguration().getNamespace(), name));
    }
}
