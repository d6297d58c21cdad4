package com.pelrerex.db.iapi.sql.dictionary;

/**
 * Stand-in for the data dictionary's record of one item of a backup.
 */
public class BackupItemsDescriptor {

    private final long backupId;
    private final String item;

    public BackupItemsDescriptor(long backupId, String item) {
        this.backupId = backupId;
        this.item = item;
    }

    public long getBackupId() {
        return backupId;
    }

    public String getItem() {
        return item;
    }
}
