/*
 * Keeps two static DatabaseHolder instances that differ only in how the helper opens the database,
 * readable or writable; callers pick one through getReader or getWriter.
 */
package com.kl.kitlocate.obfuscated;

import android.database.sqlite.SQLiteDatabase;

/**
 * The shared holders of the library's database: one opened for reading, one for writing.
 */
public final class DatabaseManager {

    private static final DatabaseHolder reader = new DatabaseHolder() {
        @Override
        protected SQLiteDatabase openDatabase(final LocateDatabaseHelper helper) {
            return helper.getReadableDatabase();
        }
    };

    /**
     * Code that writes must use this holder, since getReadableDatabase may hand back a read-only
     * database.
     */
    private static final DatabaseHolder writer = new DatabaseHolder() {
        @Override
        protected SQLiteDatabase openDatabase(final LocateDatabaseHelper helper) {
            return helper.getWritableDatabase();
        }
    };

    private DatabaseManager() {
    }

    public static DatabaseHolder getReader() {
        return reader;
    }

    public static DatabaseHolder getWriter() {
        return writer;
    }
}
