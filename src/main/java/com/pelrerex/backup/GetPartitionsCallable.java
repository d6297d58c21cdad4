/*
 * Expands backup items into the partitions a backup will copy: one BackupPartition per partition
 * of each item's table, carrying the byte size of that partition's files. init runs first because
 * the root directory it reads is used to build every path. For each partition, getHFiles lists the
 * files under the family directory V, choosing rootDir/data or rootDir/backup/data by the parent
 * backup id. getSize then resolves each file through an HFileLink and sums the lengths. A
 * cancellation check before each item stops the loop early and returns what was built so far.
 */
package com.pelrerex.backup;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.access.api.PartitionAdmin;
import com.pelrerex.access.api.PartitionFactory;
import com.pelrerex.backup.hbase.BackupPartition;
import com.pelrerex.si.impl.driver.SIDriver;
import com.pelrerex.storage.Partition;
import com.pelrerex.utils.SpliceLogUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.log4j.Logger;
import org.spark_project.guava.collect.Lists;

public class GetPartitionsCallable implements Callable<List<BackupPartition>> {
    private static Logger LOG = Logger.getLogger(GetPartitionsCallable.class);
    private SIDriver driver;
    private Configuration conf;
    private String rootDir;
    private List<BackupItem> backupItems;

    public GetPartitionsCallable(List<BackupItem> backupItems) {
        this.backupItems = backupItems;
    }

    @Override
    public List<BackupPartition> call() throws Exception {

        init();

        List<BackupPartition> partitions = Lists.newArrayList();
        PartitionFactory partitionFactory = driver.getTableFactory();
        PartitionAdmin partitionAdmin = partitionFactory.getAdmin();

        for(BackupItem backupItem: backupItems) {
            // Cancellation is only checked between items, so a table already begun is finished in
            // full, and partitions gathered before the break are still returned.
            if (HBaseBackupUtils.backupCanceled()) {
                SpliceLogUtils.info(LOG, "backup was canceled");
                break;
            }
            Iterable<? extends Partition> p = partitionAdmin.allPartitions(backupItem.getTableName());
            FileSystem fs = FSUtils.getCurrentFileSystem(conf);

            List<Partition> partitionList = Lists.newLinkedList(p);
            int i = 0;
            for(Partition partition : partitionList) {
                String encodedName = partition.getEncodedName();
                List<String> hfiles = getHFiles(fs, backupItem, encodedName);
                long size = getSize(fs, hfiles);
                // i starts at zero for each table, so only the first partition of a table asks for
                // the table descriptor to be written; three partitions give true, false, false.
                boolean writeTableDescriptor = i == 0;
                i++;
                BackupPartition backupPartition = new BackupPartition(
                        Backup.OperationType.BACKUP,
                        backupItem.getTableDescriptor(),
                        partition.getName(),
                        partition.getStartKey(),
                        partition.getEndKey(),
                        backupItem.getParentBackupId() > 0,
                        backupItem.getBackupItemDir(),
                        backupItem.hasBackup(),
                        false,
                        writeTableDescriptor,
                        size);
                if (LOG.isDebugEnabled()) {
                    SpliceLogUtils.debug(LOG, "Candidate partition to backup: %s:%s", partition.getTableName(),
                            partition.getName());
                }
                partitions.add(backupPartition);
            }
        }
        return partitions;
    }

    private List<String> getHFiles(FileSystem fs, BackupItem backupItem, String encodedName) throws IOException {

        List<String> hfiles = Lists.newArrayList();
        Path dataPath = null;
        // With parent id 5, namespace ns, table T and region abc, files are listed from
        // rootDir/backup/data/ns/T/abc/V; with id 0 the backup segment is left out.
        if (backupItem.getParentBackupId() > 0) {
            Path backupPath = new Path(rootDir, "backup");
            dataPath = new Path(backupPath, "data");
        } else {
            dataPath = new Path(rootDir, "data");
        }
        Path splicePath = new Path(dataPath, HConfiguration.getConfiguration().getNamespace());
        Path tablePath = new Path(splicePath, backupItem.getTableName());
        Path regionPath = new Path(tablePath, encodedName);
        Path familyPath = new Path(regionPath, "V");
        // A missing family directory yields an empty list, which getSize turns into a size of
        // zero.
        if (fs.exists(familyPath)) {
            FileStatus[] statuses = fs.listStatus(familyPath);
            for (FileStatus status: statuses) {
                hfiles.add(status.getPath().toString());
            }
        }
        return hfiles;
    }

    private long getSize(FileSystem fs, List<String> hfiles) throws IOException {
        long size = 0;
        String ns = HConfiguration.getConfiguration().getNamespace();
        Path archiveDir= new Path(rootDir, "archive");
        for(String f : hfiles) {
            Path filePath = new Path(f);
            // For a file at .../ns/T/abc/V/f1, two parents up gives region abc and three up gives
            // table T, which rebuild the link as ns:T, abc, V, f1.
            Path regionPath = filePath.getParent().getParent();
            Path tablePath = regionPath.getParent();
            Path hFilePath = HFileLink.createPath(TableName.valueOf(ns + ":" + tablePath.getName()), regionPath.getName(), "V", filePath.getName());
            HFileLink fileLink = HFileLink.buildFromHFileLinkPattern(new Path(rootDir), archiveDir , hFilePath);
            // getAvailablePath returns whichever of the link's locations under the root or archive
            // directory exists, so a file moved to the archive is still counted.
            Path p = fileLink.getAvailablePath(fs);
            ContentSummary contentSummary = fs.getContentSummary(p);
            size += contentSummary.getLength();
        }
        return size;
    }

    private void init() throws IOException {
        driver = SIDriver.driver();
        conf = HConfiguration.unwrapDelegate();
        rootDir = FSUtils.getRootDir(conf).toString();
    }
}
