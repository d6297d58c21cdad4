package com.pelrerex.db.iapi.error;

import java.util.Arrays;

/**
 * Stand-in for the database's SQL exception: an SQLState with its arguments, or a wrapped cause.
 */
public class StandardException extends Exception {

    private final String sqlState;

    private StandardException(String sqlState, String message, Throwable cause) {
        super(message, cause);
        this.sqlState = sqlState;
    }

    public static StandardException newException(String sqlState, Object... args) {
        return new StandardException(sqlState, sqlState + " " + Arrays.toString(args), null);
    }

    /**
     * A StandardException is returned as it is; any other Throwable is wrapped, with no SQLState.
     */
    public static StandardException plainWrapException(Throwable t) {
        if (t instanceof StandardException) {
            return (StandardException) t;
        }
        return new StandardException(null, t.getMessage(), t);
    }

    public String getSQLState() {
        return sqlState;
    }
}
