package com.pelrerex.derby.iapi.sql.olap;

/**
 * Stand-in for a job's status as the analytics server keeps it: running until it is completed
 * or cancelled.
 */
public class OlapStatus {

    public enum State { RUNNING, COMPLETE, CANCELED }

    private volatile State state = State.RUNNING;
    private volatile OlapResult result;

    public synchronized boolean markCompleted(OlapResult result) {
        if (state != State.RUNNING) {
            return false;
        }
        this.result = result;
        state = State.COMPLETE;
        return true;
    }

    public synchronized boolean cancel() {
        if (state != State.RUNNING) {
            return false;
        }
        state = State.CANCELED;
        return true;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }

    public OlapResult getResult() {
        return result;
    }
}
