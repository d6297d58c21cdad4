package com.pelrerex.hbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for what the backup znode holds: the backup id and the last active timestamp.
 */
public class BackupJobStatus {

    private final long backupId;
    private long lastActiveTimestamp;

    public BackupJobStatus(long backupId, long lastActiveTimestamp) {
        this.backupId = backupId;
        this.lastActiveTimestamp = lastActiveTimestamp;
    }

    public static BackupJobStatus parseFrom(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        return new BackupJobStatus(in.readLong(), in.readLong());
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(backupId);
        out.writeLong(lastActiveTimestamp);
        out.flush();
        return bytes.toByteArray();
    }

    public void setLastActiveTimestamp(long lastActiveTimestamp) {
        this.lastActiveTimestamp = lastActiveTimestamp;
    }

    public long getLastActiveTimestamp() {
        return lastActiveTimestamp;
    }
}
