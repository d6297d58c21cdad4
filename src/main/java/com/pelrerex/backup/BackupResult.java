/*
 * Result of a backup job, carrying an untyped list of results.
 */
package com.pelrerex.backup;

import com.pelrerex.derby.iapi.sql.olap.OlapResult;

import java.util.List;

public interface BackupResult extends OlapResult {
    List getResults();
}
