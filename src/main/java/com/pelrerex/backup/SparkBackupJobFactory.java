/*
 * create returns a BackupJob that does nothing until it is called. When called, it copies the jar
 * files, runs the partitions in order on a daemon thread and polls the OlapStatus from the calling
 * thread. On success the status is marked completed with the collected partitions. A partition
 * failure is rethrown once the worker has ended, and a status that stops running abandons the job
 * without any result.
 */
package com.pelrerex.backup;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.backup.hbase.BackupPartition;
import com.pelrerex.derby.iapi.sql.execute.SpliceOperation;
import com.pelrerex.derby.iapi.sql.olap.OlapStatus;
import com.pelrerex.derby.stream.function.SpliceFunction;
import com.pelrerex.utils.SpliceLogUtils;

import java.net.URI;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Logger;
import org.spark_project.guava.collect.Lists;

/**
 * Builds the backup job that the analytics server runs. Spark is not here, so the job applies
 * the function to every partition on one worker thread of its own, named after the job group,
 * the way Spark's map would.
 */
public class SparkBackupJobFactory {
    private static final Logger LOG = Logger.getLogger(SparkBackupJobFactory.class);

    public static BackupJob create(SpliceFunction<SpliceOperation, BackupPartition, BackupPartition> function,
                                   OlapStatus jobStatus,
                                   long clientTimeoutCheckIntervalMs,
                                   String callSite,
                                   String jobDetails,
                                   String jobDescription,
                                   String poolName,
                                   String jobGroup,
                                   String scope,
                                   List<BackupPartition> partitions,
                                   BackupJar backupJar) {
        return () -> {
            copyJars(backupJar);
            List<BackupPartition> results = Lists.newArrayList();
            // One-element array because the lambda can only capture effectively final locals. The
            // caller reads failure and results only after the worker has ended, and Thread.join
            // orders those reads after the worker's writes.
            Exception[] failure = new Exception[1];
            Thread worker = new Thread(() -> {
                try {
                    for (BackupPartition partition : partitions) {
                        // The interrupt is checked only between partitions, so a partition already
                        // running finishes unless the function itself reacts to interruption.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        // An exception ends the loop, so failure holds only the first one, and
                        // results holds only the partitions before it.
                        results.add(function.call(partition));
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            }, jobGroup);
            // As a daemon, an abandoned worker does not keep the JVM alive.
            worker.setDaemon(true);
            worker.start();
            // The status is checked every interval; a status that is no longer running stops
            // the worker.
            while (worker.isAlive()) {
                // With an interval of 50 ms the status is checked roughly every 50 ms. An interval
                // of 0 makes join wait until the worker ends, so the status is checked only once,
                // at the end.
                worker.join(clientTimeoutCheckIntervalMs);
                if (!jobStatus.isRunning()) {
                    SpliceLogUtils.info(LOG, "Backup job %s is no longer running, stopping it", jobGroup);
                    worker.interrupt();
                    return null;
                }
            }
            if (failure[0] != null) {
                throw failure[0];
            }
            // Published only when every partition succeeded; the result is the list of partitions
            // the function returned, in input order.
            BackupResult result = () -> results;
            jobStatus.markCompleted(result);
            return null;
        };
    }

    private static void copyJars(BackupJar backupJar) throws Exception {
        // A null BackupJar, a null list or an empty list all skip copying.
        if (backupJar == null || backupJar.getJarFiles() == null || backupJar.getJarFiles().isEmpty()) {
            return;
        }
        Configuration conf = HConfiguration.unwrapDelegate();
        // The destination file system comes from destDir's URI, and a path without a scheme
        // resolves to the default file system in conf; the source is always the local file system.
        FileSystem destFs = FileSystem.get(URI.create(backupJar.getDestDir()), conf);
        // backup is false, so no MD5 sidecars are written next to the jars.
        HBaseBackupUtils.copyFiles(conf, destFs, backupJar.getDestDir(), FileSystem.getLocal(conf),
                backupJar.getJarFiles(), false, null, false);
    }
}
