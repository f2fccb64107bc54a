/*
 * Pairs a SQLiteQueryBuilder with the database it reads, so callers can set the tables, projection
 * map and where clause, then query without passing the database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

/**
 * A SQLiteQueryBuilder bound to the database that it queries.
 */
public class SQLiteQueryBuilderHolder {
    /**
     * The builder keeps its state across calls, so the settings made on one holder apply to all of
     * its queries.
     */
    private final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    private final SQLiteDatabase database;

    /**
     * This constructor is package-private, so holders come from
     * SQLiteDatabaseHolder.getSQLiteQueryBuilder.
     */
    SQLiteQueryBuilderHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public void setTables(String tables) {
        queryBuilder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        queryBuilder.setProjectionMap(projectionMap);
    }

    /**
     * Where clauses appended here are joined with the selection given to query.
     */
    public void appendWhere(CharSequence where) {
        queryBuilder.appendWhere(where);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        // A null limit returns every matching row.
        return query(projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit) {
        return queryBuilder.query(database, projection, selection, selectionArgs, groupBy, having,
                sortOrder, limit);
    }
}
