/*
 * Bundles a backup function, the partitions it works on, the jars to copy and the job labels, so
 * the OLAP server can run a backup remotely. Instances are identified solely by job group: equals,
 * hashCode and getName all use it, so two jobs with the same group count as the same job.
 * toCallable passes every stored value, plus the status and timeout interval it receives, to
 * SparkBackupJobFactory to build the runnable task.
 */
package com.pelrerex.backup;

import com.pelrerex.backup.hbase.BackupPartition;
import com.pelrerex.concurrent.Clock;
import com.pelrerex.derby.iapi.sql.execute.SpliceOperation;
import com.pelrerex.derby.iapi.sql.olap.DistributedJob;
import com.pelrerex.derby.iapi.sql.olap.OlapStatus;
import com.pelrerex.derby.stream.function.SpliceFunction;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Represents all of the information necessary to submit backup jobs to OlapServer for distributed execution.
 */
public class BackupJobInfo extends DistributedJob {

    private final SpliceFunction<SpliceOperation, BackupPartition, BackupPartition> function;
    private final List<BackupPartition> partitions;
    private final BackupJar backupJar;
    private final String jobDetails;
    private final String jobGroup;
    private final String jobDescription;
    private final String poolName;
    private final String scope;

    public BackupJobInfo(SpliceFunction<SpliceOperation, BackupPartition, BackupPartition> sparkBackupFunction,
                         List<BackupPartition> partitions,
                         BackupJar backupJar,
                         String jobDetails,
                         String jobGroup,
                         String jobDescription,
                         String poolName,
                         String scope) {
        this.function = sparkBackupFunction;
        this.partitions = partitions;
        this.backupJar = backupJar;
        this.jobDetails = jobDetails;
        this.jobDescription = jobDescription;
        this.poolName = poolName;
        this.scope = scope;
        this.jobGroup = jobGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackupJobInfo)) {
            return false;
        }
        BackupJobInfo that = (BackupJobInfo) o;
        // jobGroup must be non-null here, because a null group on this side throws
        // NullPointerException instead of returning false.
        return jobGroup.equals(that.jobGroup);
    }

    @Override
    public String getName() {
        return jobGroup;
    }

    @Override
    public int hashCode() {
        return jobGroup.hashCode();
    }

    @Override
    public Callable<Void> toCallable(OlapStatus jobStatus, Clock clock, long clientTimeoutCheckIntervalMs) {
        // The job status and timeout-check interval are supplied by the server at execution time,
        // while the remaining arguments are the values fixed at construction.
        return SparkBackupJobFactory.create(function,
                jobStatus,
                clientTimeoutCheckIntervalMs,
                scope,
                jobDetails,
                jobDescription,
                poolName,
                jobGroup,
                scope,
                partitions,
                backupJar);
    }
}
