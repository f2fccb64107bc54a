package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * A provider over one table of the app's database; the subclass names the table, its oid column
 * and the rows that a URI reaches.
 */
public abstract class EventContentProvider extends SecureContentProvider {

    @NonNull
    public abstract String getTableName();

    @NonNull
    public abstract String getOidColumn();

    /**
     * The where clause of a call on this URI: the caller's clause limited to the URI's rows.
     */
    protected abstract String whereClauseForUri(@NonNull Uri uri, String whereClause) throws IllegalArgumentException;

    @Override
    public boolean onCreate() {
        // Nothing is set up here: the database opens on first use through StorageManager.
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Null for every URI, because this provider declares no MIME type.
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A refused caller gets null, the same as when the database cannot be opened.
        SQLiteDatabaseHolder db = allowedDatabase("query");
        if (db == null) {
            return null;
        }
        // selectionArgs bind only the caller's ? marks, because the URI's clause carries its
        // values inline.
        Cursor cursor = db.query(getTableName(), projection, whereClauseForUri(uri, selection), selectionArgs, null, null, sortOrder);
        // Lets observers of this cursor refresh when insert, update or delete notifies the URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A row whose oid is already there replaces it (the schema's oid columns are unique).
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabaseHolder db = allowedDatabase("insert");
        if (db == null) {
            return null;
        }
        // An unknown URI throws here too.
        whereClauseForUri(uri, null);
        // A conflict on oid replaces the old row, so sending a row again updates it. -1 means the
        // insert failed, and nothing is notified.
        if (db.insert(getTableName(), null, values) < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        String oid = values.getAsString(getOidColumn());
        return oid == null ? uri : uri.buildUpon().appendPath(oid).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabaseHolder db = allowedDatabase("update");
        if (db == null) {
            return 0;
        }
        return notifyIfChanged(uri, db.update(getTableName(), values, whereClauseForUri(uri, selection), selectionArgs));
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabaseHolder db = allowedDatabase("delete");
        if (db == null) {
            return 0;
        }
        return notifyIfChanged(uri, db.delete(getTableName(), whereClauseForUri(uri, selection), selectionArgs));
    }

    /**
     * The app's database for an allowed caller; null for a refused one, or when it cannot be opened.
     */
    @Nullable
    private SQLiteDatabaseHolder allowedDatabase(String action) {
        // The package check comes before the database opens, so a refused caller never causes it
        // to open.
        return verifyPackageIsAllowed(getCallingPackage(), getClass().getSimpleName(), action)
                ? StorageManager.getInstance().getWritableDatabase() : null;
    }

    /**
     * Observers hear only when at least one row changed.
     */
    private int notifyIfChanged(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
