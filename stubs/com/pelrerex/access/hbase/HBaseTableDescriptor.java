package com.pelrerex.access.hbase;

import com.pelrerex.access.api.TableDescriptor;

import org.apache.hadoop.hbase.HTableDescriptor;

/**
 * Stand-in for the database's table descriptor over an HBase HTableDescriptor.
 */
public class HBaseTableDescriptor implements TableDescriptor {

    private final HTableDescriptor descriptor;

    public HBaseTableDescriptor(HTableDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public HTableDescriptor getHTableDescriptor() {
        return descriptor;
    }
}
