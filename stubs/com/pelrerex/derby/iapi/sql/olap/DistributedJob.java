package com.pelrerex.derby.iapi.sql.olap;

import com.pelrerex.concurrent.Clock;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Stand-in for a job that is shipped to the analytics server and run there.
 */
public abstract class DistributedJob implements Serializable {

    public abstract String getName();

    public abstract Callable<Void> toCallable(OlapStatus jobStatus, Clock clock, long clientTimeoutCheckIntervalMs);
}
