/*
 * Exercises the backup classes against one LocalCluster shared by every test. Tables persist
 * between tests, so each test uses its own table name. Before each test the data dictionary lists
 * are emptied and a fresh /backup znode holding BackupJobStatus(1, 0) is created. endBackup
 * removes that znode tree bottom-up. The helpers createTable, plan and backup play the
 * coordinator, and backup runs partitions serially in the test thread rather than through a job.
 * The cancellation and keep-alive tests show BACKUP_PATH is the znode the code under test reads.
 */
package com.pelrerex.backup;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.backup.hbase.BackupPartition;
import com.pelrerex.db.iapi.error.StandardException;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The backup jobs, run on one local cluster as the database joins them.
 */
public class BackupJobsTest {

    /**
     * JUnit creates the class rule's folder before startCluster and deletes it after stopCluster,
     * so the cluster and every backup directory live inside it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] FAMILY = Bytes.toBytes("V");
    private static final String BACKUP_PATH = "/backup";
    private static LocalCluster cluster;
    private static Connection connection;
    private static Admin admin;
    private static RecoverableZooKeeper zooKeeper;

    @BeforeClass
    public static void startCluster() throws Exception {
        cluster = new LocalCluster(folder.newFolder("cluster"));
        cluster.start();
        connection = ConnectionFactory.createConnection(HConfiguration.unwrapDelegate());
        admin = connection.getAdmin();
        zooKeeper = ZkUtils.getRecoverableZooKeeper();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        admin.close();
        connection.close();
        cluster.stop();
    }

    @Before
    public void startBackup() throws Exception {
        // Descriptors added by one test would otherwise change hasBackup for items planned in
        // later tests.
        new LanguageConnectionContext().getDataDictionary().getBackupDescriptorList().clear();
        new LanguageConnectionContext().getDataDictionary().getBackupItemDescriptorList().clear();
        // create fails if the znode exists, so every test must leave it for endBackup or delete it
        // itself.
        zooKeeper.create(BACKUP_PATH, new BackupJobStatus(1, 0).toBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @After
    public void endBackup() throws Exception {
        // Some tests delete the backup znode themselves, so it may already be gone.
        if (zooKeeper.exists(BACKUP_PATH, false) != null) {
            for (String table : zooKeeper.getChildren(BACKUP_PATH, false)) {
                // ZooKeeper refuses to delete a znode with children, so the deletes run from
                // region to table to backup.
                for (String region : zooKeeper.getChildren(BACKUP_PATH + "/" + table, false)) {
                    zooKeeper.delete(BACKUP_PATH + "/" + table + "/" + region, -1);
                }
                zooKeeper.delete(BACKUP_PATH + "/" + table, -1);
            }
            zooKeeper.delete(BACKUP_PATH, -1);
        }
    }

    /** Creates splice:name with regions split at "m", puts key=key for each key and flushes. */
    private static TableName createTable(String name, String... keys) throws Exception {
        // The data paths the tests build by hand, cluster/hbase/data/splice/..., depend on this
        // namespace.
        TableName tableName = TableName.valueOf("splice", name);
        HTableDescriptor descriptor = new HTableDescriptor(tableName);
        descriptor.addFamily(new HColumnDescriptor(FAMILY));
        // Splitting at "m" puts "a" in the first region and "m" and "z" in the second, so keys "a"
        // and "z" give one HFile per region after the flush.
        admin.createTable(descriptor, new byte[][]{Bytes.toBytes("m")});
        put(tableName, keys);
        return tableName;
    }

    private static void put(TableName tableName, String... keys) throws Exception {
        try (Table table = connection.getTable(tableName)) {
            for (String key : keys) {
                // The family bytes also serve as the qualifier, and each value equals its key.
                table.put(new Put(Bytes.toBytes(key)).addColumn(FAMILY, FAMILY, Bytes.toBytes(key)));
            }
        }
        // The flush turns the puts into HFiles, which is what the backups copy and what
        // incremental markers name.
        admin.flush(tableName);
    }

    private static List<BackupPartition> plan(TableName tableName, File backupDir, long parentBackupId) throws Exception {
        List<BackupItem> items = new CreateBackupItemsCallable(Arrays.asList(tableName.getNameAsString())).call();
        for (BackupItem item : items) {
            item.setBackupItemDir(backupDir.getAbsolutePath());
            item.setParentBackupId(parentBackupId);
        }
        return new GetPartitionsCallable(items).call();
    }

    private static List<String> backup(List<BackupPartition> partitions) throws Exception {
        List<String> files = new ArrayList<>();
        for (BackupPartition partition : partitions) {
            // Partitions run one after another in this thread, with no job and no OlapStatus.
            partition.backup(SIDriver.driver().getTableFactory());
            files.addAll(partition.getBackupFiles());
        }
        return files;
    }

    private static void assertSidecars(List<String> files) {
        assertFalse(files.isEmpty());
        for (String file : files) {
            File f = new File(file);
            assertTrue(f.isFile());
            assertTrue(new File(f.getParentFile(), "." + f.getName() + ".md5").isFile());
        }
    }

    private static List<String> scan(TableName tableName) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Table table = connection.getTable(tableName); ResultScanner scanner = table.getScanner(new Scan())) {
            for (Result row : scanner) {
                rows.add(Bytes.toString(row.getRow()));
            }
        }
        return rows;
    }

    @Test
    public void backsUpTableAsDistributedJob() throws Exception {
        // Region znodes are created up front, as the coordinator would; afterwards each must hold
        // BACKUP_DONE.
        TableName tableName = createTable("job", "a", "z");
        String tablePath = BACKUP_PATH + "/job";
        zooKeeper.create(tablePath, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        for (HRegionInfo region : admin.getTableRegions(tableName)) {
            zooKeeper.create(tablePath + "/" + region.getEncodedName(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
        File backupDir = folder.newFolder();
        String jar = HTable.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        SpliceFunction<SpliceOperation, BackupPartition, BackupPartition> function = partition -> {
            partition.backup(SIDriver.driver().getTableFactory());
            return partition;
        };
        BackupJobInfo job = new BackupJobInfo(function, plan(tableName, backupDir, 0), new BackupJar(Arrays.asList(jar), backupDir.getAbsolutePath()),
                "details", "group", "description", "pool", "scope");
        // The two objects differ everywhere except the job group, so equality depends only on that
        // field.
        assertEquals(job, new BackupJobInfo(null, null, null, null, "group", null, null, null));

        OlapStatus status = new OlapStatus();
        // The call is synchronous; by the time it returns the job has finished and the status
        // holds the result.
        job.toCallable(status, null, 50).call();

        assertFalse(status.isRunning());
        List<?> results = ((BackupResult) status.getResult()).getResults();
        assertEquals(2, results.size());
        for (Object result : results) {
            assertSidecars(((BackupPartition) result).getBackupFiles());
        }
        // .tableinfo lands at the item directory's root, and the jar is copied under its own name.
        assertTrue(new File(backupDir, ".tableinfo").isFile());
        assertTrue(new File(backupDir, new File(jar).getName()).isFile());
        for (String region : zooKeeper.getChildren(tablePath, false)) {
            assertArrayEquals(HConfiguration.BACKUP_DONE, ZkUtils.getData(tablePath + "/" + region));
        }
    }

    @Test
    public void incrementalBackupTakesOnlyNewFiles() throws Exception {
        TableName tableName = createTable("incremental", "a", "z");
        List<BackupPartition> full = plan(tableName, folder.newFolder(), 0);
        List<String> fullFiles = backup(full);
        // Deleting the markers the full backup used stands in for the caller's cleanup after a
        // successful backup.
        for (BackupPartition partition : full) {
            for (String marker : partition.getFilesToDelete()) {
                assertTrue(new File(new java.net.URI(marker)).delete());
            }
        }
        // "b" sorts below "m", so only the first region gets a new HFile and a new marker, and the
        // incremental backup must copy exactly one file.
        put(tableName, "b");

        File backupDir = folder.newFolder();
        List<String> files = backup(plan(tableName, backupDir, 1));

        assertEquals(1, files.size());
        for (String file : fullFiles) {
            assertFalse(new File(file).getName().equals(new File(files.get(0)).getName()));
        }
        assertSidecars(files);
        // The region with no new file and no earlier backup gets an empty folder.
        int emptyRegions = 0;
        for (File region : backupDir.listFiles(File::isDirectory)) {
            if (!new File(region, "V").exists()) {
                emptyRegions++;
            }
        }
        assertEquals(1, emptyRegions);
    }

    @Test
    public void backsUpOfflinePartition() throws Exception {
        TableName tableName = createTable("offline", "a", "z");
        // With the table disabled the regions are offline, and backupOfflinePartition still copies
        // one HFile per region.
        admin.disableTable(tableName);
        List<BackupPartition> partitions = plan(tableName, folder.newFolder(), 0);
        List<String> files = new ArrayList<>();
        for (BackupPartition partition : partitions) {
            partition.backupOfflinePartition();
            files.addAll(partition.getBackupFiles());
        }
        assertEquals(2, files.size());
        assertSidecars(files);
    }

    @Test
    public void keepAliveMovesTimestampUntilZnodeIsGone() throws Exception {
        // The loop waits up to 10 s for the first update to move the timestamp off 0.
        new BackupKeepAliveScheduler(20, 5000).scheduleKeepAlive(1);
        long deadline = System.currentTimeMillis() + 10000;
        while (BackupJobStatus.parseFrom(ZkUtils.getData(BACKUP_PATH)).getLastActiveTimestamp() == 0) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // After the znode is deleted and recreated at 0, the timestamp staying at 0 for 200 ms
        // shows the scheduler stopped once it found the znode missing.
        zooKeeper.delete(BACKUP_PATH, -1);
        Thread.sleep(200);
        zooKeeper.create(BACKUP_PATH, new BackupJobStatus(1, 0).toBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        Thread.sleep(200);
        assertEquals(0, BackupJobStatus.parseFrom(ZkUtils.getData(BACKUP_PATH)).getLastActiveTimestamp());
    }

    @Test
    public void itemHasBackupOnlyForSuccessfulBackups() throws Exception {
        TableName tableName = createTable("items");
        DataDictionary dd = new LanguageConnectionContext().getDataDictionary();
        // The FAILED backup lists the table, yet the item still has no backup.
        dd.getBackupDescriptorList().add(new BackupDescriptor(1, Backup.BackupStatus.FAILED.toString()));
        dd.getBackupItemDescriptorList().add(new BackupItemsDescriptor(1, tableName.getNameAsString()));
        List<String> tables = Collections.singletonList(tableName.getNameAsString());
        assertFalse(new CreateBackupItemsCallable(tables).call().get(0).hasBackup());

        // Adding a SUCCESS backup that lists the table flips hasBackup, even though the FAILED
        // entry is still present.
        dd.getBackupDescriptorList().add(new BackupDescriptor(2, Backup.BackupStatus.SUCCESS.toString()));
        dd.getBackupItemDescriptorList().add(new BackupItemsDescriptor(2, tableName.getNameAsString()));
        assertTrue(new CreateBackupItemsCallable(tables).call().get(0).hasBackup());
    }

    @Test
    public void listsOnePartitionPerRegionSizedByItsHFiles() throws Exception {
        TableName tableName = createTable("partitions", "a", "z");
        File backupDir = folder.newFolder();
        List<BackupPartition> partitions = plan(tableName, backupDir, 0);
        assertEquals(2, partitions.size());
        // This is the table's directory inside the cluster's HBase root; hidden files are
        // excluded, and the partition size must equal the summed lengths of the visible HFiles.
        File tableDir = new File(folder.getRoot(), "cluster/hbase/data/splice/partitions");
        for (BackupPartition partition : partitions) {
            long size = 0;
            for (File hfile : new File(tableDir, partition.getPartitionName() + "/V").listFiles(f -> !f.isHidden())) {
                size += hfile.length();
            }
            assertTrue(size > 0);
            assertEquals(size, partition.getSize());
        }
        // Only the first partition writes the table descriptor.
        backup(partitions.subList(1, 2));
        assertFalse(new File(backupDir, ".tableinfo").exists());
        backup(partitions.subList(0, 1));
        assertTrue(new File(backupDir, ".tableinfo").exists());

        // With the backup znode gone, planning returns no partitions; endBackup then finds nothing
        // to delete.
        zooKeeper.delete(BACKUP_PATH, -1);
        assertTrue(plan(tableName, backupDir, 0).isEmpty());
    }

    @Test
    public void validateFindsMissingSidecarAndChangedFile() throws Exception {
        TableName tableName = createTable("validate", "a", "z");
        List<BackupPartition> partitions = plan(tableName, folder.newFolder(), 0);
        backup(partitions);
        BackupPartition first = partitions.get(0);
        BackupPartition second = partitions.get(1);
        for (BackupPartition partition : partitions) {
            partition.setRestoreFiles(partition.getBackupFiles());
            partition.validate();
            assertTrue(partition.getSqlStates().isEmpty());
        }

        File missing = new File(first.getBackupFiles().get(0));
        // Removing one sidecar must give exactly BR008 for the first partition.
        assertTrue(new File(missing.getParentFile(), "." + missing.getName() + ".md5").delete());
        first.validate();
        assertEquals(Arrays.asList("BR008"), first.getSqlStates());

        File changed = new File(second.getBackupFiles().get(0));
        // Opening in append mode adds one byte, which changes the MD5 but keeps the file and its
        // sidecar in place.
        try (FileOutputStream out = new FileOutputStream(changed, true)) {
            out.write(1);
        }
        second.validate();
        assertEquals(Arrays.asList("BR009"), second.getSqlStates());
        assertEquals(Arrays.asList(changed.getPath()), second.getBadFiles());
    }

    @Test
    public void restoreBringsRowsBack() throws Exception {
        TableName tableName = createTable("restore", "a", "m", "z");
        List<BackupPartition> partitions = plan(tableName, folder.newFolder(), 0);
        backup(partitions);
        admin.disableTable(tableName);
        // preserveSplits true keeps the split at "m", so each partition's files have a matching
        // region to be restored into.
        admin.truncateTable(tableName, true);
        assertTrue(scan(tableName).isEmpty());
        for (BackupPartition partition : partitions) {
            partition.setRestoreFiles(partition.getBackupFiles());
            partition.restore();
        }
        // The scan returns rows in key order, so all three keys must come back from both regions.
        assertEquals(Arrays.asList("a", "m", "z"), scan(tableName));
    }

    @Test
    public void restoreNeedsDiskSpaceForEveryReplica() throws Exception {
        TableName tableName = createTable("space", "a");
        BackupPartition partition = plan(tableName, folder.newFolder(), 0).get(0);
        File hfile = new File(folder.getRoot(), "cluster/hbase/data/splice/space/" + partition.getPartitionName() + "/V")
                .listFiles(f -> !f.isHidden())[0];
        // The restore file is the live HFile rather than a backup copy, since only the space check
        // is under test.
        partition.setRestoreFiles(Arrays.asList(hfile.getPath()));
        // Integer.MAX_VALUE replicas makes the space the restore needs impossible to meet, so
        // restore must throw BR020.
        HConfiguration.unwrapDelegate().setInt("dfs.replication", Integer.MAX_VALUE);
        try {
            partition.restore();
            fail();
        } catch (StandardException e) {
            assertEquals("BR020", e.getSQLState());
        } finally {
            // Unsetting the replication override stops it from leaking into later tests on the
            // shared configuration.
            HConfiguration.unwrapDelegate().unset("dfs.replication");
        }
    }
}
