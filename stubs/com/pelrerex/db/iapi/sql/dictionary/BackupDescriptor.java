package com.pelrerex.db.iapi.sql.dictionary;

/**
 * Stand-in for the data dictionary's record of one backup.
 */
public class BackupDescriptor {

    private final long backupId;
    private final String status;

    public BackupDescriptor(long backupId, String status) {
        this.backupId = backupId;
        this.status = status;
    }

    public long getBackupId() {
        return backupId;
    }

    public String getStatus() {
        return status;
    }
}
