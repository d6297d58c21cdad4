package com.pelrerex.si.api.txn;

import java.io.IOException;

/**
 * Stand-in for the database's transaction. The dictionary here is in memory and not
 * transactional, so committing only ends the transaction.
 */
public interface Txn {

    void commit() throws IOException;
}
