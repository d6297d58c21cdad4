package com.pelrerex.db.iapi.sql.conn;

import com.pelrerex.db.iapi.sql.dictionary.DataDictionary;

/**
 * Stand-in for the database's connection context: it hands out the one data dictionary.
 */
public class LanguageConnectionContext {

    private static final DataDictionary DATA_DICTIONARY = new DataDictionary();

    public DataDictionary getDataDictionary() {
        return DATA_DICTIONARY;
    }
}
