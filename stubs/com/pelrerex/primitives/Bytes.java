package com.pelrerex.primitives;

/**
 * Stand-in for the database's byte helpers, over HBase's.
 */
public class Bytes {

    public static String toHex(byte[] b) {
        return b == null ? "null" : org.apache.hadoop.hbase.util.Bytes.toHex(b);
    }
}
