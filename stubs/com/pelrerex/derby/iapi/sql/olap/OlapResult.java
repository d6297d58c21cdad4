package com.pelrerex.derby.iapi.sql.olap;

/**
 * Stand-in for the result that the analytics server keeps for a finished job.
 */
public interface OlapResult {
}
