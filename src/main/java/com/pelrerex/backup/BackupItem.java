/*
 * Holds one table's planning state. The descriptor, root directory and hasBackup flag are fixed
 * when the item is built; the parent id and item directory are filled in afterwards. The tests
 * show hasBackup is true only when the data dictionary records a SUCCESS backup that includes the
 * table.
 */
package com.pelrerex.backup;

import org.apache.hadoop.hbase.HTableDescriptor;

/**
 * One table of a backup. The caller that plans the backup sets its parent backup id and the
 * directory its files go to.
 */
public class BackupItem {

    private final HTableDescriptor tableDescriptor;
    private final String rootDir;
    private final boolean hasBackup;
    private long parentBackupId;
    /**
     * Null until set. The example sets it to <backup dir>/<table qualifier>, the tests to the
     * backup directory itself, and the first partition writes .tableinfo there.
     */
    private String backupItemDir;

    public BackupItem(HTableDescriptor tableDescriptor, String rootDir, boolean hasBackup) {
        this.tableDescriptor = tableDescriptor;
        this.rootDir = rootDir;
        this.hasBackup = hasBackup;
    }

    /**
     * The item's name: the namespace-qualified table name, "ns:table".
     */
    public String getBackupItem() {
        // The example records this qualified string in each BackupItemsDescriptor.
        return tableDescriptor.getNameAsString();
    }

    /**
     * The table's name without namespace.
     */
    public String getTableName() {
        return tableDescriptor.getTableName().getQualifierAsString();
    }

    public HTableDescriptor getTableDescriptor() {
        return tableDescriptor;
    }

    public boolean hasBackup() {
        return hasBackup;
    }

    /**
     * 0 for a full backup, the id of the earlier backup for an incremental one.
     */
    public long getParentBackupId() {
        return parentBackupId;
    }

    public void setParentBackupId(long parentBackupId) {
        this.parentBackupId = parentBackupId;
    }

    public String getBackupItemDir() {
        return backupItemDir;
    }

    public void setBackupItemDir(String backupItemDir) {
        this.backupItemDir = backupItemDir;
    }
}
