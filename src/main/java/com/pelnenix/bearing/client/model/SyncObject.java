/*
 * The base of the database records that are looked up by oid. It builds an empty instance of the
 * subclass to learn its table, then fills its values from the matching row.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * A record of the app's database that the server syncs, found by its oid; it keeps the row's
 * columns.
 */
public abstract class SyncObject {
    /**
     * This holds the column values of the row that was found, keyed by column name, for the
     * subclass getters to read.
     */
    protected final ContentValues values = new ContentValues();

    protected abstract String getTableName();

    @Nullable
    public static <T> T findFirstByOid(Class<T> type, String oid) {
        SyncObject object;
        try {
            // The instance is needed for its table name and to take the row. A type without a
            // reachable no-argument constructor ends in an IllegalArgumentException.
            object = (SyncObject) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " is not a SyncObject", e);
        }
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null) {
            return null;
        }
        try (Cursor cursor = db.query(object.getTableName(), null, "oid = ?", new String[]{oid}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // This copies every column of the first matching row into the instance.
            DatabaseUtils.cursorRowToContentValues(cursor, object.values);
        }
        return type.cast(object);
    }
}
