package com.pelrerex.db.iapi.sql.dictionary;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the data dictionary: an in-memory record of backups and their items. The caller
 * that runs a backup adds to these lists.
 */
public class DataDictionary {

    private final List<BackupDescriptor> backups = new CopyOnWriteArrayList<>();
    private final List<BackupItemsDescriptor> backupItems = new CopyOnWriteArrayList<>();

    public List<BackupDescriptor> getBackupDescriptorList() {
        return backups;
    }

    public List<BackupItemsDescriptor> getBackupItemDescriptorList() {
        return backupItems;
    }
}
