/*
 * Runs one backup and restore end to end against a LocalCluster in a temporary directory, doing by
 * hand what the coordinator and the analytics server would do. It creates a two-region table and
 * loads the command-line rows. It then sets up the ZooKeeper znodes, plans items and partitions,
 * runs them as a BackupJobInfo job and records the outcome in the data dictionary. The partition
 * objects the job returns carry the file lists that validation and restore then use. The backup
 * znode is both the job's liveness record and the parent of the per-region progress znodes, and
 * all of them are deleted at the end, children first.
 */
package com.pelrerex.example;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.backup.BackupItem;
import com.pelrerex.backup.BackupJar;
import com.pelrerex.backup.BackupJobInfo;
import com.pelrerex.backup.BackupKeepAliveScheduler;
import com.pelrerex.backup.BackupResult;
import com.pelrerex.backup.CreateBackupItemsCallable;
import com.pelrerex.backup.GetPartitionsCallable;
import com.pelrerex.backup.hbase.BackupPartition;
import com.pelrerex.concurrent.Clock;
import com.pelrerex.db.iapi.sql.conn.LanguageConnectionContext;
import com.pelrerex.db.iapi.sql.dictionary.BackupDescriptor;
import com.pelrerex.db.iapi.sql.dictionary.BackupItemsDescriptor;
import com.pelrerex.db.iapi.sql.dictionary.DataDictionary;
import com.pelrerex.derby.iapi.sql.execute.SpliceOperation;
import com.pelrerex.derby.iapi.sql.olap.OlapStatus;
import com.pelrerex.derby.stream.function.SpliceFunction;
import com.pelrerex.hbase.BackupJobStatus;
import com.pelrerex.hbase.LocalCluster;
import com.pelrerex.hbase.ZkUtils;
import com.pelrerex.si.impl.driver.SIDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

/**
 * Backs up a table of two regions and restores it, doing the host database's part: the backup
 * coordinator's and the analytics server's. Rows are given as key=value.
 */
public class BackupExample {

    private static final byte[] FAMILY = Bytes.toBytes("V");
    private static final byte[] QUALIFIER = Bytes.toBytes("v");

    public static void main(String[] args) throws Exception {
        // The directory holds the cluster's own files and, under backup/1, everything the backup
        // writes.
        File dir = Files.createTempDirectory("backup-example").toFile();
        LocalCluster cluster = new LocalCluster(dir);
        cluster.start();
        String backupPath = HConfiguration.getConfiguration().getBackupPath();
        TableName tableName = TableName.valueOf(HConfiguration.getConfiguration().getNamespace(), "example");
        try (Connection connection = ConnectionFactory.createConnection(HConfiguration.unwrapDelegate());
             Admin admin = connection.getAdmin()) {
            HTableDescriptor descriptor = new HTableDescriptor(tableName);
            descriptor.addFamily(new HColumnDescriptor(FAMILY));
            // The single split key "m" gives two regions: keys below "m", and "m" and above.
            admin.createTable(descriptor, new byte[][]{Bytes.toBytes("m")});
            try (Table table = connection.getTable(tableName)) {
                for (String arg : args) {
                    // With limit 2 only the first "=" splits, so "k=a=b" stores value "a=b". An
                    // argument with no "=" yields a one-element array, and row[1] throws, which
                    // ends main after cluster.stop().
                    String[] row = arg.split("=", 2);
                    table.put(new Put(Bytes.toBytes(row[0])).addColumn(FAMILY, QUALIFIER, Bytes.toBytes(row[1])));
                }
            }

            // The backup coordinator: the backup znode, one znode per region, keep-alive, the plan.
            long backupId = 1;
            RecoverableZooKeeper zooKeeper = ZkUtils.getRecoverableZooKeeper();
            long started = System.currentTimeMillis();
            // ZooKeeper's create throws if the znode already exists, so a znode left behind by an
            // earlier run makes this fail.
            zooKeeper.create(backupPath, new BackupJobStatus(backupId, started).toBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            String tablePath = backupPath + "/" + tableName.getQualifierAsString();
            zooKeeper.create(tablePath, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            for (HRegionInfo region : admin.getTableRegions(tableName)) {
                // The region znodes are named by encoded region name and start empty; the tests
                // expect each to hold HConfiguration.BACKUP_DONE once its partition is backed up.
                zooKeeper.create(tablePath + "/" + region.getEncodedName(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            // From here the keep-alive moves the last active timestamp stored in the backup znode
            // until that znode is deleted; the final printout measures how far it moved from
            // started.
            new BackupKeepAliveScheduler(200, 5000).scheduleKeepAlive(backupId);
            String backupDir = new File(dir, "backup/" + backupId).getAbsolutePath();
            List<BackupItem> items = new CreateBackupItemsCallable(Arrays.asList(tableName.getNameAsString())).call();
            for (BackupItem item : items) {
                // Each item writes under backupDir/<table qualifier>, for example
                // .../backup/1/example.
                item.setBackupItemDir(backupDir + "/" + item.getTableName());
            }
            // Planning yields one partition per region; the tests show it returns none once the
            // backup znode is gone.
            List<BackupPartition> partitions = new GetPartitionsCallable(items).call();

            // The analytics server: runs the distributed job and reads its result.
            SpliceFunction<SpliceOperation, BackupPartition, BackupPartition> function = partition -> {
                // This runs on the job's worker thread, once per partition, in planning order.
                partition.backup(SIDriver.driver().getTableFactory());
                return partition;
            };
            // The location is the jar or directory that supplied HTable; the job copies it into
            // backupDir under its own file name.
            String jar = HTable.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            BackupJobInfo job = new BackupJobInfo(function, partitions, new BackupJar(Arrays.asList(jar), backupDir),
                    "backup " + backupId, "backup-" + backupId, "backup of " + tableName, "backup", "backup");
            OlapStatus status = new OlapStatus();
            // call blocks until the worker has finished every partition or the status stops
            // running, checking the status every 100 ms.
            job.toCallable(status, new Clock() { }, 100).call();
            // The results are the same BackupPartition objects the function returned, now holding
            // their backup file lists.
            List<?> results = ((BackupResult) status.getResult()).getResults();
            DataDictionary dd = new LanguageConnectionContext().getDataDictionary();
            // A SUCCESS descriptor plus one item descriptor per table is what makes a later
            // CreateBackupItemsCallable report hasBackup for the table; a FAILED one would not.
            dd.getBackupDescriptorList().add(new BackupDescriptor(backupId, "SUCCESS"));
            for (BackupItem item : items) {
                dd.getBackupItemDescriptorList().add(new BackupItemsDescriptor(backupId, item.getBackupItem()));
            }

            for (Object result : results) {
                BackupPartition partition = (BackupPartition) result;
                System.out.println("partition " + partition.getPartitionName() + " copied " + partition.getBackupFiles());
            }
            System.out.println("backup folder " + backupDir + ": " + Arrays.toString(new File(backupDir).list()));
            for (String region : zooKeeper.getChildren(tablePath, false)) {
                System.out.println("znode " + tablePath + "/" + region + " = " + Bytes.toString(ZkUtils.getData(tablePath + "/" + region)));
            }

            // Validate, empty the table, restore each partition and read the rows back.
            for (Object result : results) {
                BackupPartition partition = (BackupPartition) result;
                // Validation and restore read the restore file list, so it is pointed at the
                // copies just made.
                partition.setRestoreFiles(partition.getBackupFiles());
                // An empty sqlStates list means every file matched its sidecar; the tests show
                // BR008 for a missing sidecar and BR009 for changed content.
                partition.validate();
                System.out.println("validate " + partition.getPartitionName() + ": sqlStates " + partition.getSqlStates());
            }
            // HBase only truncates a disabled table; preserveSplits true keeps the split at "m",
            // and the scan below shows the table readable again afterwards.
            admin.disableTable(tableName);
            admin.truncateTable(tableName, true);
            for (Object result : results) {
                ((BackupPartition) result).restore();
            }
            try (Table table = connection.getTable(tableName);
                 ResultScanner scanner = table.getScanner(new Scan())) {
                for (Result row : scanner) {
                    System.out.println("restored " + Bytes.toString(row.getRow()) + "=" + Bytes.toString(row.getValue(FAMILY, QUALIFIER)));
                }
            }
            // This has to run before the backup znode is deleted below, since it reads that znode.
            System.out.println("last active timestamp moved on by " + (BackupJobStatus.parseFrom(ZkUtils.getData(backupPath)).getLastActiveTimestamp() - started) + " ms");
            for (String region : zooKeeper.getChildren(tablePath, false)) {
                // ZooKeeper refuses to delete a znode that still has children, so regions go
                // first, then the table, then the backup znode; version -1 matches any version.
                zooKeeper.delete(tablePath + "/" + region, -1);
            }
            zooKeeper.delete(tablePath, -1);
            zooKeeper.delete(backupPath, -1);
        } finally {
            cluster.stop();
        }
    }
}
