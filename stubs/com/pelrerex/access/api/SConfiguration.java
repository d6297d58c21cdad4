package com.pelrerex.access.api;

/**
 * Stand-in for the database's configuration: only the backup znode and the table namespace.
 */
public class SConfiguration {

    public String getBackupPath() {
        return "/backup";
    }

    public String getNamespace() {
        return "splice";
    }
}
