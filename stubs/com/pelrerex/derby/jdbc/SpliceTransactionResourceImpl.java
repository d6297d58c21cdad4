package com.pelrerex.derby.jdbc;

import com.pelrerex.db.iapi.sql.conn.LanguageConnectionContext;
import com.pelrerex.si.api.txn.Txn;

/**
 * Stand-in for the database's transaction resource: it gives a connection context under a
 * transaction.
 */
public class SpliceTransactionResourceImpl {

    private LanguageConnectionContext lcc;

    public boolean marshallTransaction(Txn txn) {
        lcc = new LanguageConnectionContext();
        return true;
    }

    public LanguageConnectionContext getLcc() {
        return lcc;
    }

    public void close() {
        lcc = null;
    }
}
