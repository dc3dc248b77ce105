/*
 * Keeps one SQLiteDatabase and its LocateDatabaseHelper alive while any caller holds them, guarded
 * by a count. open builds both only when the count is zero, close releases both when the count
 * falls back to zero, and subclasses decide how the helper opens the database.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

// Reference-counted access to the shared database: opened on first use, closed after the last release.
public abstract class DatabaseHolder {

    private SQLiteDatabase database;
    private LocateDatabaseHelper helper;
    private int refCount;

    /**
     * Called under the lock, once per open cycle, when the first caller arrives.
     */
    protected abstract SQLiteDatabase openDatabase(final LocateDatabaseHelper helper);

    public final SQLiteDatabase getDatabase() {
        // Returns null before the first open and after the last close.
        return database;
    }

    public final synchronized void open(final Context context,
                                        final String errorTag) {
        if (refCount == 0) {
            helper = new LocateDatabaseHelper(context);
            database = this.openDatabase(helper);
        }
        refCount++;
    }

    public final synchronized void close(final String errorTag) {
        // Closes beyond the number of opens are ignored, so the count never goes negative.
        if (refCount > 0) {
            refCount--;
            if (refCount == 0) {
                database.close();
                helper.close();
                database = null;
                helper = null;
            }
        }
    }

    public final void onError(final Context context,
                              final String errorTag,
                              final Exception ex) {

    }

}
