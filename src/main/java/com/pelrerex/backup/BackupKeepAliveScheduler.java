/*
 * Keeps a running backup marked alive by periodically writing the current time into the backup
 * status stored in ZooKeeper. scheduleKeepAlive queues a first KeepAlive task one interval later
 * on a single daemon thread. Each successful run writes the timestamp and queues the next task, so
 * the chain continues until the znode or its data disappears. Failed runs are retried at the same
 * interval until backupTimeout milliseconds pass without a successful update.
 */
package com.pelrerex.backup;

import com.pelrerex.access.HConfiguration;
import com.pelrerex.access.api.SConfiguration;
import com.pelrerex.hbase.BackupJobStatus;
import com.pelrerex.hbase.ZkUtils;
import com.pelrerex.utils.SpliceLogUtils;

import java.sql.Timestamp;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.log4j.Logger;
import org.spark_project.guava.util.concurrent.ThreadFactoryBuilder;

public class BackupKeepAliveScheduler {

    private static final Logger LOG = Logger.getLogger(BackupKeepAliveScheduler.class);

    /**
     * Delay in milliseconds between successive keep-alive updates.
     */
    private final long keepAliveInterval;
    /**
     * Milliseconds of failure tolerated after the last successful update before the chain stops.
     */
    private final long backupTimeout;
    private final ScheduledExecutorService threadPool;


    public BackupKeepAliveScheduler(long keepAliveInterval,
                                    long backupTimeout) {
        this.keepAliveInterval = keepAliveInterval;
        this.backupTimeout = backupTimeout;
        ThreadFactory factory = new ThreadFactoryBuilder()
                    .setNameFormat("BackupKeepAlive-thread-%d")
                    .setDaemon(true)
                    .build();
        // A single daemon thread runs updates one at a time and does not keep the JVM from
        // exiting.
        threadPool = Executors.newScheduledThreadPool(1, factory);
    }

    public void scheduleKeepAlive(long backupId) {
        // The call time counts as the last activity, so the failure timeout is measured from here
        // even before any update succeeds.
        threadPool.schedule(new KeepAlive(backupId, System.currentTimeMillis()), keepAliveInterval, TimeUnit.MILLISECONDS);
    }

    private class KeepAlive implements Runnable {

        private final long backupId;
        private final String backupPath;
        /**
         * Handed from task to task so the timeout spans the whole chain, not a single attempt.
         */
        private long lastActiveTimestamp;

        public KeepAlive(long backupId, long lastActiveTimestamp) {
            this.backupId = backupId;
            this.lastActiveTimestamp = lastActiveTimestamp;
            SConfiguration conf = HConfiguration.getConfiguration();
            // The status znode path is read from configuration each time a task is created.
            this.backupPath = conf.getBackupPath();
        }

        @Override
        public void run() {
            long current = System.currentTimeMillis();
            try {
                RecoverableZooKeeper zooKeeper =  ZkUtils.getRecoverableZooKeeper();
                // make sure znode exists
                if (zooKeeper.exists(backupPath, false) == null) {
                    SpliceLogUtils.warn(LOG, "Znode /backup was removed");
                    // Returning without rescheduling ends the keep-alive chain for this backup.
                    return;
                }
                byte[] data = ZkUtils.getData(backupPath);
                if (data != null) {
                    BackupJobStatus backupJobStatus = BackupJobStatus.parseFrom(data);
                    backupJobStatus.setLastActiveTimestamp(current);
                    data = backupJobStatus.toBytes();
                    // Version -1 makes ZooKeeper accept the write regardless of the znode's
                    // current version.
                    ZkUtils.setData(backupPath, data, -1);
                    lastActiveTimestamp = current;

                    // Schedule next keep alive job
                    if (LOG.isDebugEnabled()) {
                        SpliceLogUtils.debug(LOG, "Update last active timestamp for backup %d to %s", backupId, new Timestamp(current));
                        SpliceLogUtils.debug(LOG, "Schedule to keep alive backup %d at %s", backupId, new Timestamp(current + keepAliveInterval));
                    }
                    threadPool.schedule(new KeepAlive(backupId, lastActiveTimestamp), keepAliveInterval, TimeUnit.MILLISECONDS);
                } else {
                    // This also ends the chain, since nothing is rescheduled on this path.
                    SpliceLogUtils.warn(LOG, "No data was found in znode /backup");
                }
            } catch (Exception e) {
                SpliceLogUtils.warn(LOG, "Encountered an error: %s", e.getMessage());
                // Example: with a 1000 ms interval and a 5000 ms timeout, failed runs keep
                // retrying until one fires at least 5000 ms after the last success; then the
                // exception escapes instead.
                if (current - lastActiveTimestamp >= backupTimeout) {
                    // Thrown inside a scheduled task, the exception is captured in the executor's
                    // future and no further task is queued.
                    throw new RuntimeException(e);
                }
                threadPool.schedule(new KeepAlive(backupId, lastActiveTimestamp), keepAliveInterval, TimeUnit.MILLISECONDS);
            }
        }
    }
}
