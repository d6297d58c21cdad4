/*
 * Turns a list of table names into BackupItem objects, one per table in the same order, each built
 * from the table's HBase descriptor and the file system root directory. Before the loop, init
 * looks up the driver and root directory. It also reads the data dictionary inside a fresh
 * transaction to collect every item name recorded for a backup whose status equals SUCCESS. A
 * table found in that set is flagged when its BackupItem is created, so call runs init first, and
 * each call rereads the dictionary.
 */
package com.pelrerex.backup;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.access.api.PartitionAdmin;
import com.pelrerex.access.hbase.HBaseTableDescriptor;
import com.pelrerex.db.iapi.sql.conn.LanguageConnectionContext;
import com.pelrerex.db.iapi.sql.dictionary.BackupDescriptor;
import com.pelrerex.db.iapi.sql.dictionary.BackupItemsDescriptor;
import com.pelrerex.db.iapi.sql.dictionary.DataDictionary;
import com.pelrerex.derby.jdbc.SpliceTransactionResourceImpl;
import com.pelrerex.si.api.txn.Txn;
import com.pelrerex.si.impl.driver.SIDriver;
import com.pelrerex.utils.SpliceLogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.log4j.Logger;
import org.spark_project.guava.collect.Lists;

public class CreateBackupItemsCallable implements Callable<List<BackupItem>> {
    private static Logger LOG = Logger.getLogger(CreateBackupItemsCallable.class);
    private List<String> tables;
    private SIDriver driver;
    private String rootDir;
    private Set<String> allItems;

    public CreateBackupItemsCallable(List<String> tables) {
        this.tables = tables;
    }

    @Override
    public List<BackupItem> call() throws Exception {
        init();
        List<BackupItem> backupItems = Lists.newArrayList();
        for (String table:tables) {
            PartitionAdmin pa = driver.getTableFactory().getAdmin();
            // The cast expects the admin to return an HBaseTableDescriptor; any other descriptor
            // type throws ClassCastException and aborts the whole call.
            HBaseTableDescriptor tableDescriptor = (HBaseTableDescriptor)pa.getTableDescriptor(table);
            // The last argument is true when this name matched an item of a successful backup:
            // with backup 1 at SUCCESS holding T1 and backup 2 FAILED holding T2, T1 gets true and
            // T2 gets false.
            BackupItem item = new BackupItem(tableDescriptor.getHTableDescriptor(), rootDir, allItems.contains(table));
            if (LOG.isDebugEnabled()) {
                SpliceLogUtils.debug(LOG, "Creating backup Item %s", item.getBackupItem());
            }
            backupItems.add(item);
        }
        return backupItems;
    }

    private void init() throws Exception {
        driver = SIDriver.driver();
        Configuration conf = HConfiguration.unwrapDelegate();
        rootDir = FSUtils.getRootDir(conf).toString();
        allItems = getAllBackupItems();
    }

    private synchronized Set<String> getAllBackupItems() throws Exception {
        boolean prepared = false;
        SpliceTransactionResourceImpl transactionResource= null;
        Txn txn = null;
        try {
            txn = SIDriver.driver().lifecycleManager().beginTransaction();
            transactionResource = new SpliceTransactionResourceImpl();
            // prepared records whether the transaction was marshalled into the resource, so the
            // finally block closes the resource only in that case.
            prepared = transactionResource.marshallTransaction(txn);
            LanguageConnectionContext lcc = transactionResource.getLcc();
            DataDictionary dd = lcc.getDataDictionary();
            List<BackupDescriptor> backupDescriptors = dd.getBackupDescriptorList();
            Set<Long> backupSet = new HashSet<>();
            // get back up ids that describes a successful backups
            for(BackupDescriptor backupDescriptor : backupDescriptors) {
                // Status is compared as a string against the enum's toString, so only an exact
                // match counts as successful.
                if (backupDescriptor.getStatus().compareTo(Backup.BackupStatus.SUCCESS.toString()) == 0) {
                    backupSet.add(backupDescriptor.getBackupId());
                }
            }
            // get back up items for successful back ups
            List<BackupItemsDescriptor> backupItemsDescriptors = dd.getBackupItemDescriptorList();
            Set<String> allItems = new HashSet<>();
            for (BackupItemsDescriptor backupItemsDescriptor: backupItemsDescriptors) {
                long backupId = backupItemsDescriptor.getBackupId();
                if (backupSet.contains(backupId)) {
                    allItems.add(backupItemsDescriptor.getItem());
                }
            }
            return allItems;
        } finally {
            // The resource is closed first, then the transaction is committed, and both happen in
            // the finally block even when reading the dictionary threw.
            if (prepared)
                transactionResource.close();
            if (txn != null)
                txn.commit();
        }
    }
}
