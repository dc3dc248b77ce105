/*
 * Provides a generic base for SQLite tables whose rows map to BaseEntity records. Subclasses
 * supply the column list, a row reader and a row-to-ContentValues mapper, and the base builds
 * queries, inserts, deletes and aggregate lookups on top of them. Each database call is bracketed
 * by open and close on the shared writer or reader from DatabaseManager, with close in a finally
 * block so the open is matched even when the query throws. Failures are passed to onError with a
 * code and become fallback results (-1, an empty or partial list, or a default value) instead of
 * exceptions.
 */
package com.kl.kitlocate.obfuscated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class DatabaseTable<T extends BaseEntity> {
    /**
     * Name of the integer primary key column; idColumnSql, the delete-by-id path and the id
     * lookups all use it.
     */
    public static String idColumn() {
        return "_id";
    }

    /**
     * Returns the id column's DDL fragment ending in a comma and space, so callers append the next
     * column definition directly; for example true gives "_id integer primary key autoincrement,
     * ".
     */
    public static String idColumnSql(boolean autoincrement) {
        String sql = idColumn() + " integer primary key";
        if (autoincrement) {
            sql += " autoincrement";
        }

        sql += ", ";
        return sql;
    }

    /**
     * Columns requested by queryRecords; every column a subclass's readRow reads must be listed
     * here, because readRow finds columns by name on the cursor.
     */
    protected abstract String[] columnNames();

    /**
     * Called by collectRows once per row with the cursor already on that row; it must not move the
     * cursor.
     */
    protected abstract T readRow(Cursor cursor);

    protected abstract ContentValues toValues(T record);

    /**
     * A null record counts as a failed delete instead of throwing.
     */
    protected boolean deleteRecord(Context context, String tableName, T record) {
        return record != null && this.deleteById(context, tableName, record.getId());
    }

    protected boolean deleteById(Context context, String tableName, long id) {
        // -1 is the id insertRecord leaves on a failed write, so it is refused without a database
        // call.
        if (id == -1L) {
            return false;
        } else {
            int rowsAffected = this.deleteWhere(context, tableName,
                    this.equalityCondition(idColumn(), true),
                    new String[] { String.valueOf(id) });
            // Zero matched rows also count as success, so deleting an absent id returns true; any
            // other count, including the -1 error result from deleteWhere, gives false.
            return rowsAffected == 0 || rowsAffected == 1;
        }
    }

    /**
     * Deletes rows matching a parameterized where clause, and a null where removes every row.
     * Returns the row count, or -1 when the delete throws or opening the writer fails.
     */
    protected int deleteWhere(Context context, String tableName, String where,
                              String[] whereArgs) {
        try {
            int rowsAffected = -1;
            DatabaseManager.getWriter().open(context, "FENDelete");

            try {
                SQLiteDatabase database = DatabaseManager.getWriter().getDatabase();
                rowsAffected = database.delete(tableName, where, whereArgs);
            } catch (Exception e) {
                DatabaseManager.getWriter().onError(context, "56", e);
            } finally {
                DatabaseManager.getWriter().close("FENDelete");
            }

            return rowsAffected;
        } catch (Exception e) {
            DatabaseManager.getWriter().onError(context, "57", e);
            return -1;
        }
    }

    /**
     * Writes with SQLiteDatabase.replace, which inserts a row or overwrites one with the same
     * primary key, then stores the resulting row id in the record. If the write throws, the id
     * becomes -1. If opening the writer fails, the id keeps its value from entry. The return value
     * is the record's id after the call.
     */
    protected long insertRecord(Context context, String tableName, T record) {
        try {
            DatabaseManager.getWriter().open(context, "FENInsert");

            try {
                ContentValues values = this.toValues(record);
                SQLiteDatabase database = DatabaseManager.getWriter().getDatabase();
                // replace itself returns -1 when SQLite rejects the row, for example on a not-null
                // column, so that value also lands in the record.
                long index = database.replace(tableName, null, values);
                record.setId(index);
            } catch (Exception e) {
                record.setId(-1L);
                DatabaseManager.getWriter().onError(context, "473", e);
            } finally {
                DatabaseManager.getWriter().close("FENInsert");
            }
        } catch (Exception e) {
            DatabaseManager.getWriter().onError(context, "47", e);
        }

        return record.getId();
    }

    /**
     * Appends each readable row to results, which is created when null, and returns that same
     * list. The loop is bounded by getCount and also stops when moveToNext fails. A row whose
     * reader throws IllegalArgumentException, as getColumnIndexOrThrow does for a missing column,
     * is reported and skipped, and later rows are still read. Any other exception ends the scan
     * and keeps the rows gathered so far.
     */
    protected final ArrayList<T> collectRows(Context context, Cursor cursor,
                                             ArrayList<T> results) {
        if (results == null) {
            results = new ArrayList<>();
        }

        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                for(int index = 0; index < cursor.getCount(); ++index) {
                    try {
                        T record = this.readRow(cursor);
                        results.add(record);
                    } catch (IllegalArgumentException e) {
                        DatabaseManager.getReader().onError(context, "66", e);
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            DatabaseManager.getReader().onError(context, "67", e);
        }

        return results;
    }

    /**
     * Returns a record only when exactly one row matches. No match, or a failed query that leaves
     * the list empty, gives null.
     */
    protected T findById(Context context, String tableName, long id) {
        ArrayList<T> results = this.queryRecordsByColumns(context, tableName,
                new String[] { idColumn() },
                new String[] { String.valueOf(id) }, null);
        if (results != null && results.size() == 1) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same single-row id lookup as findById; SettingsTable calls this one and LocationTable calls
     * findById.
     */
    protected T findRecordById(Context context, String tableName, long id) {
        ArrayList<T> results = this.queryRecordsByColumns(context, tableName,
                new String[] { idColumn() },
                new String[] { String.valueOf(id) }, null);
        if (results != null && results.size() == 1) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Runs a non-distinct query over columnNames with an optional where, arguments and limit
     * string. Any failure is reported and leaves the list empty or partly filled, but the returned
     * list is not null.
     */
    protected final ArrayList<T> queryRecords(Context context,
                                              String tableName, String where, String[] whereArgs, String limit) {
        ArrayList<T> results = new ArrayList<>();

        try {
            DatabaseManager.getReader().open(context, "FENGetBy");

            try {
                SQLiteDatabase database = DatabaseManager.getReader().getDatabase();
                Cursor rows = database.query(
                        false, tableName,
                        this.columnNames(), where, whereArgs,
                        null, null, null, limit);
                if (rows != null) {
                    try {
                        this.collectRows(context, rows, results);
                    } catch (Exception e) {
                        DatabaseManager.getReader().onError(context, "68", e);
                    } finally {
                        // The cursor is closed here, before the outer finally closes the reader,
                        // so no cursor outlives its open/close bracket.
                        rows.close();
                    }
                }
            } catch (Exception e) {
                DatabaseManager.getReader().onError(context, "n451", e);
            } finally {
                DatabaseManager.getReader().close("FENGetBy");
            }

            return results;
        } catch (Exception e) {
            DatabaseManager.getReader().onError(context, "69", e);
            return results;
        }
    }

    /**
     * Matches rows whose listed columns equal the values at the same positions, with columnValues
     * bound as the where arguments. A null or empty columnNames gives a null where, which selects
     * all rows.
     */
    protected final ArrayList<T> queryRecordsByColumns(Context context,
                                                       String tableName, String[] columnNames, String[] columnValues,
                                                       String limit) {
        String where = this.joinConditions(columnNames);
        return this.queryRecords(context, tableName, where, columnValues,
                limit);
    }

    /**
     * Builds an and-joined clause with one placeholder per column, e.g. {"_id", "f_txt_Value"}
     * gives "_id = ? and f_txt_Value = ?"; null or empty input returns null.
     */
    protected final String joinConditions(String[] columnNames) {
        String where = null;
        if (columnNames != null && columnNames.length > 0) {
            for (String columnName : columnNames) {
                if (where == null) {
                    where = "";
                } else {
                    where += " and ";
                }

                where += this.equalityCondition(columnName, true);
            }
        }

        return where;
    }

    /**
     * true builds an equality test and false an inequality test, both with a ? placeholder so the
     * value is bound as a parameter.
     */
    protected final String equalityCondition(String column, boolean use) {
        return use ? column + " = ?" : column + " != ?";
    }

    /**
     * Counts through selectFirstValue with count(*) and a default of "0", so a failed query reads
     * as 0; only text that does not parse as a number gives -1.
     */
    protected final long countRows(Context context, String tableName,
                                   String where, String[] whereArgs) {
        try {
            return Long.valueOf(this.selectFirstValue(context, tableName,
                    "count", "*", where, whereArgs, "0"));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Runs raw SQL of the form SELECT function(column) FROM table [WHERE where] and returns the
     * first column of the first row as a string. It returns defaultValue when the query fails, has
     * no row, or yields NULL. The table, function, column and where text go into the SQL as given;
     * only whereArgs are bound.
     */
    protected final String selectFirstValue(Context context, String tableName,
                                            String function, String column, String where, String[] whereArgs, String defaultValue) {
        String value = defaultValue;

        try {
            DatabaseManager.getReader().open(context, "getSelectFromTable");

            try {
                SQLiteDatabase database = DatabaseManager.getReader().getDatabase();
                String sql = "SELECT "
                        + this.functionCall(function, column) + " FROM "
                        + tableName + this.whereClause(where);
                Cursor rows = database.rawQuery(sql, whereArgs);
                if (rows != null) {
                    try {
                        // An aggregate over no rows gives NULL, which keeps the default.
                        if (rows.moveToFirst() && !rows.isNull(0)) {
                            value = rows.getString(0);
                        }
                    } catch (Exception e) {
                        DatabaseManager.getReader().onError(context, "28", e);
                    } finally {
                        rows.close();
                    }
                }
            } catch (Exception ignored) {
                // a failed query falls back to the default value
            } finally {
                DatabaseManager.getReader().close("getSelectFromTable");
            }
        } catch (Exception e) {
            DatabaseManager.getReader().onError(context, "29", e);
        }

        return value;
    }

    /**
     * A null function returns the bare column, and a null column returns only the function text;
     * otherwise ("count", "*") gives count(*).
     */
    private String functionCall(String function, String column) {
        if (function == null) {
            return column;
        } else {
            return column == null ? function : function + "(" + column + ")";
        }
    }

    /**
     * A null or empty where yields no clause, so the query covers the whole table; otherwise the
     * text is prefixed with " WHERE ".
     */
    private String whereClause(String where) {
        String whereClause = "";
        if (where != null && !where.equalsIgnoreCase("")) {
            whereClause = " WHERE " + where;
        }

        return whereClause;
    }
}
