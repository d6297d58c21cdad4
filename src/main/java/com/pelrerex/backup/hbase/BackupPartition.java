/*
 * Describes one range of a table's key space for backup or restore, and carries its progress in
 * lists that Java serialization can write and read back. backup() walks the regions overlapping
 * the range as a worklist. For each region it asks a server coprocessor to prepare it, copies its
 * HFiles under backupItemDir and marks its ZooKeeper node done; a region that is not ready is
 * replaced by a fresh lookup of its key range. restore() copies the listed backup files into a
 * temporary directory and bulk-loads them, and validate() checks each one against an md5 sidecar
 * file.
 */
package com.pelrerex.backup.hbase;

import com.google.protobuf.ByteString;
import com.pelrerex.access.HConfiguration;
import com.pelrerex.access.api.PartitionAdmin;
import com.pelrerex.access.api.PartitionFactory;
import com.pelrerex.access.hbase.HBaseTableDescriptor;
import com.pelrerex.backup.Backup;
import com.pelrerex.backup.HBaseBackupUtils;
import com.pelrerex.coprocessor.SpliceMessage;
import com.pelrerex.db.iapi.error.StandardException;
import com.pelrerex.db.iapi.services.io.ArrayUtil;
import com.pelrerex.hbase.ZkUtils;
import com.pelrerex.primitives.Bytes;
import com.pelrerex.si.impl.driver.SIDriver;
import com.pelrerex.storage.ClientPartition;
import com.pelrerex.storage.Partition;
import com.pelrerex.storage.RangedClientPartition;
import com.pelrerex.utils.SpliceLogUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ChecksumException;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.log4j.Logger;
import org.spark_project.guava.collect.Lists;

/**
 * Serialized state must be read back through readExternal in the exact order writeExternal
 * produces it. tableDescriptor and skipcrc are never serialized.
 */
public class BackupPartition implements Externalizable {
    private static final Logger LOG = Logger.getLogger(BackupPartition.class);
    /**
     * Serialized by ordinal, so reordering the enum's constants changes what previously written
     * data means.
     */
    public Backup.OperationType type;
    /**
     * Not serialized; after readExternal it is null until init() fetches it from the table admin.
     */
    private HTableDescriptor tableDescriptor;
    /**
     * Holds the namespace-qualified name such as "ns:T1"; tableName holds only the part after the
     * colon ("T1").
     */
    private String fullTableName;
    private String tableName;
    private String partitionName;
    /**
     * startKey and endKey bound the range that backup() expands into regions; an empty key is
     * passed through unchanged.
     */
    private byte[] startKey;
    private byte[] endKey;
    /**
     * A URI string; every method that reads or writes backup data picks its FileSystem from it.
     */
    private String backupItemDir;
    /**
     * rootDir, tableDir and archiveDir are computed from the configuration when the object is
     * built and then travel with it, so a deserialized copy uses the creator's paths.
     */
    private Path rootDir;
    private Path tableDir;
    private Path archiveDir;

    private boolean isIncremental;
    /**
     * Filled by the HBaseBackupUtils file-selection helpers during a backup, not by this class.
     */
    private List<String> filesToDelete = Lists.newArrayList();
    /**
     * Gathers the destination paths that copyFiles returns, across every region copied.
     */
    private List<String> backupFiles = Lists.newArrayList();
    /**
     * Supplied by the caller through setRestoreFiles; restore() copies these and validate() checks
     * them.
     */
    private List<String> restoreFiles = Lists.newArrayList();

    /**
     * sqlStates and badFiles grow together: validate appends one state code and one path per
     * failing file, so entry i of each describes the same file.
     */
    private List<String> sqlStates = Lists.newArrayList();
    private List<String> badFiles = Lists.newArrayList();

    /**
     * beginTimestamp and endTimeStamp are only stored, serialized and returned here; no method in
     * this class reads them for its own work.
     */
    private long beginTimestamp;
    private long endTimeStamp;

    private boolean offline;

    private boolean hasBackup;
    /**
     * Defaults to 32 when the configuration lacks the key, and restore() writes it back into the
     * bulk-load setting.
     */
    private int maxHFiles;
    /**
     * Only the eleven-argument constructor or readExternal set this and size; the other
     * constructors leave them false and 0.
     */
    private boolean writeTableDescriptor;
    /**
     * Not serialized, so after readExternal it is false until setSkipcrc is called; it is passed
     * to every copyFiles call.
     */
    private boolean skipcrc;
    private long size;

    /**
     * Needed by Externalizable; readExternal fills the fields afterwards.
     */
    public BackupPartition() {
    }

    /**
     * Derives the HDFS paths and maxHFiles from the current configuration. The table name must
     * contain a colon: "ns:T1" gives tableName "T1", while a name without one makes s[1] throw.
     */
    public BackupPartition(Backup.OperationType type, HTableDescriptor tableDescriptor, String partitionName, byte[] startKey, byte[] endKey, boolean isIncremental, String backupItemDir, boolean hasBackup, boolean offline) throws IOException {
        this.type = type;
        this.tableDescriptor = tableDescriptor;
        fullTableName = this.tableDescriptor.getNameAsString();
        String[] s = fullTableName.split(":");
        tableName = s[1];
        this.partitionName = partitionName;
        this.startKey = startKey;
        this.endKey = endKey;
        rootDir = FSUtils.getRootDir(getConfiguration());
        tableDir = FSUtils.getTableDir(rootDir, TableName.valueOf(fullTableName));
        archiveDir = HFileArchiveUtil.getArchivePath(getConfiguration());
        this.isIncremental = isIncremental;
        this.backupItemDir = backupItemDir;
        this.hasBackup = hasBackup;
        this.offline = offline;
        maxHFiles = getConfiguration().getInt("hbase.mapreduce.bulkload.max.hfiles.perRegion.perFamily", 32);
    }

    /**
     * Same as the nine-argument constructor, plus the flag that makes each region write the table
     * descriptor and a size value that is only stored and serialized.
     */
    public BackupPartition(Backup.OperationType type,
                           HTableDescriptor tableDescriptor, String partitionName, byte[] startKey, byte[] endKey,
                           boolean isIncremental, String backupItemDir,
                           boolean hasBackup, boolean offline, boolean writeTableDescriptor, long size) throws IOException {
        this(type, tableDescriptor, partitionName, startKey, endKey,
                isIncremental, backupItemDir,
                hasBackup, offline);
        this.writeTableDescriptor = writeTableDescriptor;
        this.size = size;
    }

    /**
     * Copies paths and names as given instead of computing them. The lists are assigned by
     * reference, so an object built this way adds to the same lists as the one it came from.
     */
    public BackupPartition(Backup.OperationType type, HTableDescriptor tableDescriptor, String partitionName, byte[] startKey, byte[] endKey, boolean isIncremental,
                           String backupItemDir, Path rootDir, Path tableDir, Path archiveDir, String fullTableName, String tableName,
                           List<String> backupFiles, List<String> filesToDelete,
                           List<String> sqlStates, List<String> badFiles,
                           boolean hasBackup, int maxHFiles, long size) {
        this.type = type;
        this.tableDescriptor = tableDescriptor;
        this.partitionName = partitionName;
        this.startKey = startKey;
        this.endKey = endKey;
        this.isIncremental = isIncremental;
        this.backupItemDir = backupItemDir;
        this.rootDir = rootDir;
        this.tableDir = tableDir;
        this.archiveDir = archiveDir;

        this.fullTableName = fullTableName;
        this.tableName = tableName;
        this.backupFiles = backupFiles;
        this.filesToDelete = filesToDelete;

        this.sqlStates = sqlStates;
        this.badFiles = badFiles;

        this.hasBackup = hasBackup;
        this.maxHFiles = maxHFiles;
        this.size = size;
    }


    /**
     * Each list is written as its count followed by its elements. writeUTF rejects null, so every
     * string field and list element must be non-null here.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(type.ordinal());
        out.writeUTF(tableName);
        out.writeUTF(fullTableName);
        out.writeUTF(partitionName);
        ArrayUtil.writeByteArray(out, startKey);
        ArrayUtil.writeByteArray(out, endKey);
        out.writeUTF(rootDir.toString());
        out.writeUTF(tableDir.toString());
        out.writeUTF(archiveDir.toString());
        out.writeBoolean(isIncremental);
        out.writeUTF(backupItemDir);

        out.writeLong(beginTimestamp);
        out.writeLong(endTimeStamp);

        int n = backupFiles.size();
        out.writeInt(n);
        for(int i = 0; i < n; ++i) {
            out.writeUTF(backupFiles.get(i));
        }

        n = filesToDelete.size();
        out.writeInt(n);
        for(int i = 0; i < n; ++i) {
            out.writeUTF(filesToDelete.get(i));
        }
        out.writeBoolean(offline);

        out.writeInt(restoreFiles.size());
        for (int i=0; i < restoreFiles.size(); ++i) {
            out.writeUTF(restoreFiles.get(i));
        }

        out.writeInt(sqlStates.size());
        for (int i=0; i < sqlStates.size(); ++i) {
            out.writeUTF(sqlStates.get(i));
        }

        out.writeInt(badFiles.size());
        for (int i=0; i < badFiles.size(); ++i) {
            out.writeUTF(badFiles.get(i));
        }
        out.writeBoolean(hasBackup);
        out.writeInt(maxHFiles);
        out.writeBoolean(writeTableDescriptor);
        out.writeLong(size);
    }

    /**
     * Builds new lists rather than reusing the field initializers, so the deserialized object
     * shares no list with any other object.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Assumes the same enum order as the writer; a stored ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        type = Backup.OperationType.values()[in.readInt()];
        tableName = in.readUTF();
        fullTableName = in.readUTF();
        partitionName = in.readUTF();
        startKey = ArrayUtil.readByteArray(in);
        endKey = ArrayUtil.readByteArray(in);
        rootDir = new Path(in.readUTF());
        tableDir = new Path(in.readUTF());
        archiveDir = new Path(in.readUTF());
        isIncremental = in.readBoolean();
        backupItemDir = in.readUTF();

        beginTimestamp = in.readLong();
        endTimeStamp = in.readLong();

        int n = in.readInt();
        backupFiles = Lists.newArrayList();
        for (int i = 0; i < n; ++i) {
            backupFiles.add(in.readUTF());
        }
        n = in.readInt();
        filesToDelete = Lists.newArrayList();
        for (int i=0; i< n; ++i) {
            filesToDelete.add(in.readUTF());
        }
        offline = in.readBoolean();

        n = in.readInt();
        restoreFiles = Lists.newArrayList();
        for (int i=0; i<n; ++i) {
            restoreFiles.add(in.readUTF());
        }

        n = in.readInt();
        sqlStates = Lists.newArrayList();
        for (int i=0; i<n; ++i) {
            sqlStates.add(in.readUTF());
        }

        n = in.readInt();
        badFiles = Lists.newArrayList();
        for (int i=0; i<n; ++i) {
            badFiles.add(in.readUTF());
        }
        hasBackup = in.readBoolean();
        maxHFiles = in.readInt();
        writeTableDescriptor = in.readBoolean();
        size = in.readLong();
    }

    /**
     * Points hbase.rootdir at the stored rootDir so later FSUtils lookups resolve against the same
     * root as the creator. When the descriptor is missing, as after deserialization, it loads it
     * from the admin by the full table name.
     */
    private void init() throws Exception {
        getConfiguration().set("hbase.rootdir", rootDir.toString());
        if (tableDescriptor == null) {
            PartitionAdmin pa = SIDriver.driver().getTableFactory().getAdmin();
            tableDescriptor = ((HBaseTableDescriptor)pa.getTableDescriptor(fullTableName)).getHTableDescriptor();
        }
    }

    /**
     * Works through the regions in the range until the list is empty or the backup is canceled.
     * Cancellation returns without error. Any failure, including one from a single region, ends
     * the loop as an IOException.
     */
    public void backup(PartitionFactory partitionFactory) throws Exception {
        init();
        Partition table = partitionFactory.getTable(TableName.valueOf(fullTableName));
        List<Partition> pl = table.subPartitions(startKey, endKey, true);

        if (LOG.isDebugEnabled()) {
            SpliceLogUtils.debug(LOG, "startKey:%s, endKey:%s", Bytes.toHex(startKey), Bytes.toHex(endKey));
            SpliceLogUtils.debug(LOG, "Partitions to backup");
            for (Partition p : pl) {
                SpliceLogUtils.debug(LOG, "%s", p.getName());
            }
        }
        // A linked list, because the loop removes from the head and appends newly found regions at
        // the tail.
        List<Partition> partitionList = Lists.newLinkedList(pl);
        while (partitionList.size() > 0) {
            try {
                if (!HBaseBackupUtils.backupCanceled()) {
                    Partition partition = partitionList.remove(0);
                    // False means the coprocessor reported the region not ready. The region is
                    // already off the list, so it comes back only through the new lookup below.
                    boolean done = backupPartition(partitionFactory, partition);
                    if (!done) {
                        SpliceLogUtils.info(LOG, "Table %s region %s is waiting for split to be done.", tableName, partition.getName());
                        SpliceLogUtils.info(LOG, "startKey = %s, endKey = %s", org.apache.hadoop.hbase.util.Bytes.toStringBinary(partition.getStartKey()),
                                org.apache.hadoop.hbase.util.Bytes.toStringBinary(partition.getEndKey()));
                        // A short pause before the next lookup, so a region in the middle of a
                        // split gets time to finish.
                        Thread.sleep(100);
                        // Looks up the regions now covering the old region's keys. After a split
                        // this yields the daughter regions; with no split it yields the same
                        // region again, which is then retried.
                        List<Partition> newPartitions = table.subPartitions(partition.getStartKey(), partition.getEndKey(), true);
                        SpliceLogUtils.info(LOG, "New partition info:");
                        for (Partition p : newPartitions) {
                            SpliceLogUtils.info(LOG, "partition name: %s, startKey: %s, endKey: %s",
                                    p.getName(),
                                    org.apache.hadoop.hbase.util.Bytes.toStringBinary(p.getStartKey()),
                                    org.apache.hadoop.hbase.util.Bytes.toStringBinary(p.getEndKey()));
                        }

                        // Added at the tail, so regions already waiting are handled first.
                        partitionList.addAll(newPartitions);
                    }
                }
                else {
                    return;
                }
            }
            catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Backs up a region without asking the coprocessor. It reads the region info from
     * rootDir/backup/data/splice/<table>/<partition> and always uses the incremental file
     * selection. It copies into backupItemDir/<encoded region>/V, creating that region directory
     * only if absent.
     */
    public void backupOfflinePartition() throws IOException {
        try{
            Configuration conf = HConfiguration.unwrapDelegate();
            init();
            FileSystem fs = FSUtils.getCurrentFileSystem(getConfiguration());
            Path path = new Path(rootDir, "backup/data/splice/" + tableName + "/" + partitionName);

            List<String> filePathList = Lists.newArrayList();
            Path regionDir = new Path(tableDir, partitionName);
            Path familyDir = new Path(regionDir, "V");
            Path backupDir = new Path(backupItemDir);
            FileSystem backupFileSystem = FileSystem.get(URI.create(backupItemDir), conf);

            HBaseBackupUtils.getHFilesForIncrementalBackup(tableName, partitionName, tableDescriptor, fs, rootDir, archiveDir, regionDir, familyDir, filePathList, filesToDelete, false);
            // With no files selected, nothing is created or copied.
            if (filePathList.size() > 0) {
                HRegionInfo regionInfo = HRegionFileSystem.loadRegionInfoFileContent(fs, path);
                Path backupRegionDir = new Path(backupDir, regionInfo.getEncodedName());
                if (!backupFileSystem.exists(backupRegionDir)) {
                    HRegionFileSystem.createRegionOnFileSystem(conf, backupFileSystem, backupDir, regionInfo);
                }
                String destDir = backupDir + "/" +regionInfo.getEncodedName() + "/" + "V";

                // Runs before any copying, so a backup that would not fit fails with BR020 without
                // leaving partial files.
                checkDiskSpace(fs, filePathList, backupFileSystem, destDir);

                // Passes this object, so copyFiles can work with this partition's state.
                List<String> files = HBaseBackupUtils.copyFiles(conf, backupFileSystem, destDir, fs, filePathList, true, this, skipcrc);
                backupFiles.addAll(files);

            }
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void setSkipcrc(boolean skipcrc) {
        this.skipcrc = skipcrc;
    }

    /**
     * Sums the source lengths and multiplies by dfs.replication (default 3) before comparing with
     * the destination's free space. For example, files of 10 GB and 5 GB give 45 GB; with 40 GB
     * remaining it throws BR020. An empty list returns at once.
     */
    private void checkDiskSpace(FileSystem sourceFs, List<String> filePathList, FileSystem destFs, String destDir) throws IOException, StandardException {
        if (filePathList.size() == 0)
            return;
        long size = 0;
        for (String file : filePathList) {
              Path filePath = new Path(file);
              ContentSummary contentSummary = sourceFs.getContentSummary(filePath);
              size +=contentSummary.getLength();
        }
        FsStatus fsStatus = destFs.getStatus();

        long remaining = fsStatus.getRemaining();
        int replicationFactor = getConfiguration().getInt("dfs.replication", 3);
        size *= replicationFactor;
        if (size > remaining) {
            SpliceLogUtils.error(LOG, "Not enough disk space: remaining %d, estimated backup size: %d", remaining, size);
            throw StandardException.newException("BR020", remaining, size);
        }
    }

    /**
     * The copy shares backupFiles, filesToDelete, sqlStates and badFiles with this object. It does
     * not carry over offline, the timestamps, restoreFiles, writeTableDescriptor or skipcrc.
     */
    public BackupPartition getClone() throws IOException {
        return new BackupPartition(type, tableDescriptor, partitionName, startKey, endKey, isIncremental, backupItemDir,
                rootDir, tableDir, archiveDir, fullTableName, tableName,
                backupFiles, filesToDelete, sqlStates, badFiles, hasBackup, maxHFiles, size);
    }

    public void setBeginTimestamp(long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }
    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setEndTimeStamp(long endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    public long getEndTimestamp() {
        return endTimeStamp;
    }

    /**
     * This getter and the list getters below return the live lists, not copies.
     */
    public List<String> getFilesToDelete() {
        return filesToDelete;
    }

    public List<String> getBackupFiles() {
        return backupFiles;
    }

    public List<String> getSqlStates() {
        return sqlStates;
    }

    public List<String> getBadFiles() {
        return badFiles;
    }

    public String getFullTableName() {
        return fullTableName;
    }


    public boolean isOffline() {
        return offline;
    }

    public byte[] getStartKey() {
        return startKey;
    }

    public byte[] getEndKey() {
        return endKey;
    }

    /**
     * Returns true when the region needs no more work: its directory already exists in the backup,
     * or it was prepared, copied and marked. False means not ready, and backup() then looks the
     * range up again. The partition must be a RangedClientPartition, or the casts throw.
     */
    public boolean backupPartition(PartitionFactory partitionFactory, Partition partition) throws Exception {
        if (LOG.isDebugEnabled()) {
            SpliceLogUtils.debug(LOG, "backupPartition: Preparing table %s region %s for backup.", tableName, partition.getName());
        }
        if (isDone((RangedClientPartition)partition)) {
            return true;
        }
        boolean ready = prepareBackup(partitionFactory, partition);
        if (ready) {
            if (LOG.isDebugEnabled()) {
                SpliceLogUtils.debug(LOG, "backupPartition: Backing up Table %s region %s.", tableName, partition.getName());
            }

            // Copying happens before marking, so a znode marked done always follows a completed
            // copy.
            sparkBackupPartition((RangedClientPartition)partition);
            markPartitionBackupDone((RangedClientPartition)partition);

        }
        else {
            if (LOG.isDebugEnabled())
                SpliceLogUtils.debug(LOG, "backupPartition: Table %s region %s is not ready for backup.", tableName, partition.getName());
        }
        return ready;
    }

    /**
     * Copies the backup files into a temporary region layout on the cluster's filesystem, then
     * bulk-loads that directory into the table. Any failure is rethrown as a StandardException.
     */
    public void restore() throws StandardException {

        try {
            Path restorePath = copyHFiles();
            Configuration conf = getConfiguration();
            // Restores the per-region, per-family HFile limit that was recorded when this object
            // was built, so the bulk load accepts as many files as the backup held.
            conf.setInt("hbase.mapreduce.bulkload.max.hfiles.perRegion.perFamily", maxHFiles);
            LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
            try (HTable table = new HTable(conf, fullTableName)) {
                loader.doBulkLoad(restorePath, table);
            }
        }
        catch (Exception e) {
            throw StandardException.plainWrapException(e);
        }
    }

    public void setRestoreFiles(List<String> restoreFiles) {
        this.restoreFiles = restoreFiles;
    }

    public List<String> getRestoreFiles() {
        return restoreFiles;
    }

    /**
     * Builds the path from tableDir's grandparent. For tableDir /a/b/c/T1 and partition p1, files
     * land in /a/b/.tmp/splice/T1/p1/V, and /a/b/.tmp/splice/T1/p1 is returned for the bulk load.
     * Here the source is the backup filesystem and the destination is the cluster's, the reverse
     * of a backup.
     */
    private Path copyHFiles() throws Exception{
        Path restorePath = new Path(tableDir.getParent().getParent() + "/.tmp/splice/" + tableDir.getName() + "/" + partitionName);
        Path destPath = new Path(restorePath.toString() + "/" + "V");

        FileSystem destFs = FSUtils.getCurrentFileSystem(getConfiguration());
        FileSystem sourceFs = FileSystem.get(URI.create(backupItemDir), getConfiguration());
        checkDiskSpace(sourceFs, restoreFiles, destFs, destPath.toString());
        HBaseBackupUtils.copyFiles(getConfiguration(), destFs, destPath.toString(), sourceFs, restoreFiles, false, null, skipcrc);
        return restorePath;

    }

    /**
     * For each restore file it computes an md5 and compares it with the one stored beside it. A
     * missing sidecar records BR008. A different value, or a ChecksumException while reading the
     * sidecar, records BR009. Errors from computing the md5 itself propagate.
     */
    public void validate() throws IOException {
        FSDataInputStream csin = null;
        try {
            FileSystem backupFileSystem = FileSystem.get(URI.create(backupItemDir), getConfiguration());

            for (String restoreFile : this.restoreFiles) {

                Path filePath = new Path(restoreFile);
                String md5 = HBaseBackupUtils.getMD5(backupFileSystem, filePath);

                String name = filePath.getName();
                String parent = filePath.getParent().toString();
                // For /x/r/V/abc the sidecar is /x/r/V/.abc.md5.
                String checksumFileName = parent + "/." + name + ".md5";
                Path checksumFilePath = new Path(checksumFileName);
                if (backupFileSystem.exists(checksumFilePath)) {
                    boolean badCheckSum = false;
                    try {
                        csin = backupFileSystem.open(checksumFilePath);
                        String oldMd5 = csin.readUTF();
                        badCheckSum = oldMd5.compareTo(md5) != 0;

                    } catch (ChecksumException e) {
                        badCheckSum = true;
                    }
                    if (badCheckSum) {
                        sqlStates.add("BR009");
                        badFiles.add(filePath.toString());
                    }
                    csin.close();
                }
                else {
                    sqlStates.add("BR008");
                    badFiles.add(filePath.toString());
                }
            }
        } finally {
            if (csin != null)
                csin.close();
        }
    }

    /**
     * Builds the znode path <backupPath>/<table without namespace>/<encoded region> and stores
     * BACKUP_DONE in it. Version -1 lets ZooKeeper accept the write whatever the node's current
     * version. A missing node is only logged.
     */
    private void markPartitionBackupDone(RangedClientPartition partition) throws Exception{
        HRegionInfo regionInfo = partition.getRegionInfo();
        String backupPath = HConfiguration.getConfiguration().getBackupPath();
        String[] fullName = regionInfo.getTable().getNameAsString().split(":");
        // A name without a namespace is used whole.
        String tableName = fullName.length > 1? fullName[1]:fullName[0];
        String path = backupPath + "/" + tableName + "/" + regionInfo.getEncodedName();
        if (LOG.isDebugEnabled()) {
            SpliceLogUtils.debug(LOG, "table %s partition %s completed backup", regionInfo.getTable().getNameAsString(), regionInfo.getEncodedName());
            SpliceLogUtils.debug(LOG, "Mark znode %s that backup is done", path);
        }
        if (ZkUtils.getRecoverableZooKeeper().exists(path, false) !=null) {
            ZkUtils.setData(path, HConfiguration.BACKUP_DONE, -1);
        }
        else {
            SpliceLogUtils.warn(LOG, "Znode %s no longer exists. Backup may be cancelled", path);
        }
    }

    /**
     * Sends one PrepareBackupRequest to the region holding the partition's start key and returns
     * its readiness. An empty result counts as ready.
     */
    private boolean prepareBackup(PartitionFactory partitionFactory, Partition partition) throws IOException {
        Table table = ((ClientPartition)partitionFactory.getTable(tableName)).unwrapDelegate();
        final byte[] startKey = partition.getStartKey();
        final byte[] endKey = partition.getEndKey();
        if (LOG.isDebugEnabled()) {
            SpliceLogUtils.debug(LOG, "prepareBackup: prepare backup for partition %s", partition.getName());
            SpliceLogUtils.debug(LOG, "prepareBackup: start key = %s, end key = %s", org.apache.hadoop.hbase.util.Bytes.toStringBinary(startKey),
                    org.apache.hadoop.hbase.util.Bytes.toStringBinary(endKey));
        }
        Map<byte[], Boolean> r = null;
        try {
            byte[] probeKey = startKey;
            // Uses the same key as both start and end, so only the region holding that key is
            // called. An empty key would leave the range open in HBase's convention, so {0} stands
            // in and selects the first region.
            if (probeKey == null || probeKey.length == 0)
                probeKey = new byte[]{0};
            if (LOG.isDebugEnabled()) {
                SpliceLogUtils.debug(LOG, "prepareBackup: call rpc with start key = %s, end key = %s", org.apache.hadoop.hbase.util.Bytes.toStringBinary(startKey),
                        org.apache.hadoop.hbase.util.Bytes.toStringBinary(endKey));
            }
            r = table.coprocessorService(SpliceMessage.BackupCoprocessorService.class, probeKey, probeKey, new Batch.Call<SpliceMessage.BackupCoprocessorService, Boolean>(){
                @Override
                public Boolean call(SpliceMessage.BackupCoprocessorService instance) throws IOException {
                    ServerRpcController controller = new ServerRpcController();
                    // The request carries the partition's real boundaries, not the probe key, so
                    // the server checks the whole range.
                    SpliceMessage.PrepareBackupRequest message = SpliceMessage.PrepareBackupRequest.newBuilder()
                            .setStartKey(ByteString.copyFrom(startKey))
                            .setEndKey(ByteString.copyFrom(endKey))
                            .build();
                    BlockingRpcCallback<SpliceMessage.PrepareBackupResponse> rpcCallback = new BlockingRpcCallback<>();
                    instance.prepareBackup(controller, message, rpcCallback);
                    SpliceMessage.PrepareBackupResponse response = rpcCallback.get();
                    // Missing response, unset field and false all count as not ready.
                    boolean ready = response != null && response.hasReadyForBackup() && response.getReadyForBackup();
                    if (LOG.isDebugEnabled()) {
                        SpliceLogUtils.debug(LOG, "Batch call: partition %s, response=%s", partition.getName(), ready);
                    }
                    return ready;
                }
            });
        }
        catch (Throwable e) {
            throw new IOException(e);
        }
        if (LOG.isDebugEnabled())
            SpliceLogUtils.debug(LOG, "Got %d responses", r.size());
        if (r.size() == 0) {// timeout
            SpliceLogUtils.info(LOG, "Batch call: table %s partition %s timed out", partition.getTableName(), partition.getName());
            // Returning true makes backupPartition copy and mark the region even though it never
            // answered.
            return true;
        }
        Object[] response = r.values().toArray();
        // Only one region is called, so one answer is expected. With assertions off, extra answers
        // are ignored and the first is used.
        assert(response.length == 1);
        boolean ready =(Boolean)response[0];
        if (LOG.isDebugEnabled()) {
            SpliceLogUtils.debug(LOG, "partition %s, ready=%s", partition.getName(), ready);
        }
        return ready;
    }

    // Copies the region's HFiles into the backup directory
    private int sparkBackupPartition(RangedClientPartition partition) throws IOException {

        // Its size is the return value: the number of files selected for copying.
        List<String> filePathList = Lists.newArrayList();
        FileSystem backupFileSystem = null;
        Path regionDir =null;
        HRegionInfo regionInfo = partition.getRegionInfo();
        try {
            Configuration conf = getConfiguration();

            // Files are read from tableDir/<encoded region>/V, and the FileSystem is chosen from
            // that path's URI.
            regionDir = new Path(tableDir, regionInfo.getEncodedName());
            Path familyDir = new Path(regionDir, "V");
            FileSystem regionFileSystem = FileSystem.get(URI.create(regionDir.toString()), conf);
            backupFileSystem = FileSystem.get(URI.create(backupItemDir), conf);

            // Both selectors fill filePathList and filesToDelete. The incremental one also takes
            // the archive directory and the region name.
            if (isIncremental) {
                 HBaseBackupUtils.getHFilesForIncrementalBackup(tableName, regionInfo.getEncodedName(), tableDescriptor, regionFileSystem, rootDir, archiveDir, regionDir, familyDir, filePathList, filesToDelete, false);

            }
            else {
                 HBaseBackupUtils.getHFilesForFullBackup(getConfiguration(), tableDescriptor, regionFileSystem, rootDir, regionDir, familyDir, filePathList, filesToDelete, false);
            }

            if (writeTableDescriptor) {
                // Rewritten for every region backed up while the flag is set.
                writeDescriptorToFileSystem();
            }
            // A full backup always creates the region directory, even with no files, so isDone
            // finds it later. An incremental backup creates it only when there is something to
            // copy.
            if (!isIncremental ||(filePathList.size() > 0)) {
                HRegionFileSystem.createRegionOnFileSystem(conf, backupFileSystem, new Path(backupItemDir), regionInfo);

                String destDir = backupItemDir + "/" + regionInfo.getEncodedName() + "/" + "V";

                checkDiskSpace(regionFileSystem, filePathList, backupFileSystem, destDir);
                List<String> files = HBaseBackupUtils.copyFiles(conf, backupFileSystem, destDir, regionFileSystem, filePathList, true, this, skipcrc);
                backupFiles.addAll(files);
            }

            else if (isIncremental && !hasBackup) {
                // An incremental backup with no changed files still gets an empty region directory
                // when hasBackup is false.
                HRegionFileSystem.createRegionOnFileSystem(conf, backupFileSystem, new Path(backupItemDir), regionInfo);

            }

        }
        catch (Exception e) {
            // Removes the partial region directory, because isDone treats its mere existence as a
            // finished region.
            Path p = new Path(backupItemDir + "/" + regionInfo.getEncodedName() );
            if (backupFileSystem != null && backupFileSystem.exists(p)) {
                if (LOG.isDebugEnabled()) {
                    SpliceLogUtils.debug(LOG, "Deleted backup data at %s", p);
                }
                backupFileSystem.delete(p, true);
            }
            throw new IOException(e);
        }
        // Counts the files selected, not the files copied.
        return filePathList.size();
    }


    private Configuration getConfiguration() {
        return HConfiguration.unwrapDelegate();
    }

    /**
     * Done means the region's directory exists under backupItemDir. No marker file or znode is
     * read.
     */
    private boolean isDone(RangedClientPartition partition) throws IOException{
        Configuration conf = getConfiguration();
        HRegionInfo regionInfo = partition.getRegionInfo();
        Path regionDir = new Path(backupItemDir, regionInfo.getEncodedName());
        FileSystem backupFileSystem = FileSystem.get(URI.create(backupItemDir), conf);
        return backupFileSystem.exists(regionDir);
    }


    /**
     * Keys are shown in hex, so empty keys print as nothing after the equals sign.
     */
    public String toString() {
        return tableName + ":" + partitionName + " startKey = " + org.apache.hadoop.hbase.util.Bytes.toHex(startKey) + " endKey = " + org.apache.hadoop.hbase.util.Bytes.toHex(endKey);
    }

    public String getPartitionName() {
        return partitionName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Writes the descriptor to .tableinfo at the top of backupItemDir. Hadoop's create overwrites
     * by default, so each call replaces the previous copy.
     */
    public void writeDescriptorToFileSystem() throws IOException {
        FSDataOutputStream out = null;
        try {
            Configuration conf = HConfiguration.unwrapDelegate();
            FileSystem fs = FileSystem.get(URI.create(backupItemDir), conf);
            out = fs.create(new Path(backupItemDir, ".tableinfo"));
            tableDescriptor.write(out);
            out.flush();
            out.close();
        }
        finally {
            if (out != null)
                out.close();
        }
    }
    /**
     * Set only by the eleven-argument constructor, the clone constructor or readExternal;
     * otherwise 0.
     */
    public long getSize() {
        return size;
    }
}
