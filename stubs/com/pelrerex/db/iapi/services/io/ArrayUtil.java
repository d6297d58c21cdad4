package com.pelrerex.db.iapi.services.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stand-in for the database's array helpers: a byte array as its length (-1 for null) and its bytes.
 */
public class ArrayUtil {

    public static void writeByteArray(ObjectOutput out, byte[] a) throws IOException {
        if (a == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(a.length);
        out.write(a);
    }

    public static byte[] readByteArray(ObjectInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] a = new byte[length];
        in.readFully(a);
        return a;
    }
}
