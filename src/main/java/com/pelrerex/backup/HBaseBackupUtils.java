/*
 * The two file-selection methods append to caller-owned lists rather than replacing them, giving
 * the HFiles to copy and the markers to delete afterwards. copyFiles copies whichever list it is
 * given and, for backups, hashes each file in the same pass. getMD5 hashes a file afresh and
 * returns the same hex form that a sidecar holds.
 */
package com.pelrerex.backup;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.backup.hbase.BackupPartition;
import com.pelrerex.hbase.ZkUtils;
import com.pelrerex.utils.SpliceLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.MD5Hash;
import org.apache.log4j.Logger;
import org.spark_project.guava.collect.Lists;

/**
 * Helpers of a backup: which HFiles a region's backup takes, copying them with their MD5
 * sidecars, and whether the backup was cancelled.
 *
 * Each flush of a region records its new HFile as an empty marker of the same name under
 * rootDir/backup/data/<namespace>/<table>/<region>/V. An incremental backup copies the HFiles
 * those markers name; the markers it used are returned in filesToDelete, for the caller to delete
 * once the backup succeeded.
 */
public class HBaseBackupUtils {
    private static final Logger LOG = Logger.getLogger(HBaseBackupUtils.class);

    /**
     * A backup is cancelled by deleting its znode.
     */
    public static boolean backupCanceled() throws Exception {
        String backupPath = HConfiguration.getConfiguration().getBackupPath();
        // exists returns null for an absent znode, so any absence counts as cancelled, including
        // before the znode is first created.
        return ZkUtils.getRecoverableZooKeeper().exists(backupPath, false) == null;
    }

    /**
     * Takes every HFile of the family. The region's incremental markers go to filesToDelete,
     * because the full copy covers them. The last flag is not read.
     */
    public static void getHFilesForFullBackup(Configuration conf, HTableDescriptor tableDescriptor, FileSystem fs,
                                              Path rootDir, Path regionDir, Path familyDir,
                                              List<String> filePathList, List<String> filesToDelete,
                                              boolean unused) throws IOException {
        // Every entry that listStatus returns for the family directory is taken; a missing
        // directory adds nothing.
        filePathList.addAll(listFiles(fs, familyDir));
        // regionDir's last component is the encoded region name, which matches the marker path the
        // incremental lookup builds.
        Path markerDir = getMarkerDir(rootDir, tableDescriptor.getTableName(), regionDir.getName());
        filesToDelete.addAll(listFiles(fs, markerDir));
    }

    /**
     * Takes the HFiles that the region's markers name, from the family directory or else from
     * the archive. The last flag is not read.
     */
    public static void getHFilesForIncrementalBackup(String tableName, String encodedRegionName, HTableDescriptor tableDescriptor,
                                                     FileSystem fs, Path rootDir, Path archiveDir, Path regionDir, Path familyDir,
                                                     List<String> filePathList, List<String> filesToDelete,
                                                     boolean unused) throws IOException {
        // The namespace comes from configuration, so tableName must be the bare qualifier: with
        // namespace "splice", "orders" becomes splice:orders.
        TableName table = TableName.valueOf(HConfiguration.getConfiguration().getNamespace(), tableName);
        for (String marker : listFiles(fs, getMarkerDir(rootDir, table, encodedRegionName))) {
            String name = new Path(marker).getName();
            // The link path names the HFile by table, region and family. buildFromHFileLinkPattern
            // turns it into candidate locations under rootDir and archiveDir, and getAvailablePath
            // returns the first that exists, so a file moved to the archive by compaction is still
            // found. If the file is in neither location it throws.
            Path hFilePath = HFileLink.createPath(table, encodedRegionName, familyDir.getName(), name);
            HFileLink fileLink = HFileLink.buildFromHFileLinkPattern(rootDir, archiveDir, hFilePath);
            filePathList.add(fileLink.getAvailablePath(fs).toString());
            // A marker is queued for deletion only after its HFile has been resolved.
            filesToDelete.add(marker);
        }
    }

    /**
     * Copies each file into destDir and returns the copies' paths. For a backup, each copy gets a
     * sidecar ".<name>.md5" beside it holding the source's MD5, written with writeUTF.
     */
    public static List<String> copyFiles(Configuration conf, FileSystem destFs, String destDir, FileSystem srcFs,
                                         List<String> files, boolean backup, BackupPartition backupPartition,
                                         boolean skipcrc) throws IOException {
        List<String> copies = Lists.newArrayList();
        // This sets state on the srcFs instance itself, so it stays in effect for later reads
        // through the same instance.
        srcFs.setVerifyChecksum(!skipcrc);
        for (String file : files) {
            Path src = new Path(file);
            // Each copy keeps its source's file name, so two sources with the same name map to the
            // same destination path.
            Path dest = new Path(destDir, src.getName());
            // The MD5 is taken while the file is copied, so the source is read once.
            MessageDigest digest = MD5Hash.getDigester();
            try (InputStream in = new DigestInputStream(srcFs.open(src), digest);
                 OutputStream out = destFs.create(dest)) {
                // close is false because the try-with-resources closes both streams.
                IOUtils.copyBytes(in, out, conf, false);
            }
            if (backup) {
                try (FSDataOutputStream out = destFs.create(new Path(destDir, "." + src.getName() + ".md5"))) {
                    // The digest covers exactly the bytes copied. writeUTF puts a two-byte length
                    // before the text, so readers must use readUTF. For file abc the sidecar is
                    // .abc.md5.
                    out.writeUTF(new MD5Hash(digest.digest()).toString());
                }
            }
            if (LOG.isDebugEnabled()) {
                SpliceLogUtils.debug(LOG, "Copied %s to %s", src, dest);
            }
            copies.add(dest.toString());
        }
        return copies;
    }

    public static String getMD5(FileSystem fs, Path path) throws IOException {
        try (InputStream in = fs.open(path)) {
            return MD5Hash.digest(in).toString();
        }
    }

    private static Path getMarkerDir(Path rootDir, TableName table, String encodedRegionName) {
        // For rootDir /hbase, table splice:t and region r1 this gives
        // /hbase/backup/data/splice/t/r1/V.
        return new Path(new Path(FSUtils.getTableDir(new Path(rootDir, "backup"), table), encodedRegionName), "V");
    }

    private static List<String> listFiles(FileSystem fs, Path dir) throws IOException {
        List<String> files = Lists.newArrayList();
        // A missing directory yields an empty list instead of an error, so a region with no
        // markers contributes nothing.
        if (fs.exists(dir)) {
            for (FileStatus status : fs.listStatus(dir)) {
                files.add(status.getPath().toString());
            }
        }
        return files;
    }
}
