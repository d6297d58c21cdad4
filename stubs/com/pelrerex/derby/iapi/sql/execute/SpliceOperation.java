package com.pelrerex.derby.iapi.sql.execute;

/**
 * Stand-in for the database's query operation type, which the backup function only names.
 */
public interface SpliceOperation {
}
