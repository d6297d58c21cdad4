/*
 * Backup task run as a Callable purely for effect, yielding Void.
 */
package com.pelrerex.backup;

import java.util.concurrent.Callable;

public interface BackupJob extends Callable<Void> {

    @Override
    Void call() throws Exception;

}
