/*
 * Opens a SQLite database through SQLiteOpenHelper and forwards queries, writes and transaction
 * calls to it one by one. open runs the schema only when the file is new. getSQLiteQueryBuilder
 * hands out query builders bound to the same database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps an open SQLiteDatabase, so the providers do not depend on the database class itself.
 */
public class SQLiteDatabaseHolder {
    /**
     * This is the single connection that every call below goes through.
     */
    private final SQLiteDatabase database;

    public SQLiteDatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens the named database of the app, creating it with the given schema the first time.
     */
    public static SQLiteDatabaseHolder open(Context context, String name, final String[] schema) {
        // The version is fixed at 1, so onUpgrade is never reached while it stays at 1.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The statements run in array order, inside the transaction that the helper wraps
                // around onCreate. A failing statement therefore leaves no half-built schema.
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Version 1 is the only schema so far: there is nothing to upgrade from.
            }
        };
        // This creates the file when needed and runs onCreate. A failure throws an SQLiteException
        // to the caller.
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }

    /**
     * Each call returns a new builder, so tables and where clauses set for one query do not carry
     * into the next.
     */
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        return new SQLiteQueryBuilderHolder(database);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // insert returns -1 on failure, while insertOrThrow throws an SQLException instead.
        return database.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * The usual order is beginTransaction, then the work, then setTransactionSuccessful, then
     * endTransaction in a finally block.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Without setTransactionSuccessful, this rolls back everything done since beginTransaction.
     */
    public void endTransaction() {
        database.endTransaction();
    }
}
