package com.pelrerex.storage;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the database's storage partition: a table, or one region of it.
 */
public interface Partition {

    /**
     * For a region, the encoded region name.
     */
    String getName();

    String getEncodedName();

    String getTableName();

    byte[] getStartKey();

    byte[] getEndKey();

    /**
     * The regions that overlap [startKey, endKey). An empty key leaves that end open.
     */
    List<Partition> subPartitions(byte[] startKey, byte[] endKey, boolean refresh) throws IOException;
}
