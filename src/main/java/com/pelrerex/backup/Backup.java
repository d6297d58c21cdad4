/*
 * Only the constants; a backup's status is stored in descriptors by name, e.g. "SUCCESS".
 */
package com.pelrerex.backup;

/**
 * The kinds of backup operation and the final status of a backup.
 */
public class Backup {

    public enum OperationType {
        BACKUP,
        RESTORE
    }

    public enum BackupStatus {
        SUCCESS,
        FAILED
    }
}
