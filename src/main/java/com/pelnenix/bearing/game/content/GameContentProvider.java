/*
 * Exposes the game tables through content URIs. A static UriMatcher turns each path into a code,
 * and getTableName turns that code into a table name. For one-row codes, rowSelection and
 * rowSelectionArgs add an _id filter taken from the last path segment. Every query, insert,
 * update, delete and bulk insert first checks the calling package and returns null or 0 when the
 * caller is refused. Otherwise it runs against the writable database of the helper created in
 * onCreate. Writes that succeed notify observers of the request URI, and query watches that same
 * URI on the cursor it returns.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends SecureContentProvider {
    private static final String TAG = GameContentProvider.class.getSimpleName();
    /**
     * Filled once in the static block and shared by all instances. Unmatched URIs give NO_MATCH
     * (-1), which getTableName rejects and getType maps to null; -1 / 100 is 0, so rowSelection
     * adds no filter for it.
     */
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Assigned in onCreate, and every data method dereferences it, so those methods depend on
     * onCreate having run first.
     */
    @SuppressWarnings("NotNullFieldNotInitialized")
    private static GameDatabaseHelper database;

    static {
        // Codes: 1xx = all rows of a table, 2xx = a single row, 3xx = update notifications
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("achievements"), 100);
        // The trailing "#" matches a numeric row id, e.g. "game/achievements/#" matches
        // ".../game/achievements/12", and a query, update or delete of it acts on the row with
        // that _id only.
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("achievements"), 200);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("categories"), 101);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("categories"), 201);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("game_info"), 102);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("game_info"), 202);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("rule_actions"), 103);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("rule_actions"), 203);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("player_progress"), 104);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("player_progress"), 204);
        // Update paths live under game/update/ and exist only for player_progress and player.
        // getTableName maps each of them to the same table as its list path, and getType gives
        // each a type string.
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getUpdateBasePath("player_progress"), 304);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("player"), 105);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("player"), 205);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getUpdateBasePath("player"), 305);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getBasePath("player_actions"), 106);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.game.provider", GameContentProvider.getItemBasePath("player_actions"), 206);
    }

    /**
     * Paths end in a slash, e.g. "achievements" gives "game/achievements/", and this is the form
     * both the matcher and getUri use.
     */
    private static String getBasePath(String tableName) {
        return "game/" + tableName + "/";
    }

    /**
     * Appends the numeric wildcard, e.g. "game/categories/#", which is registered under the 2xx
     * codes.
     */
    private static String getItemBasePath(String tableName) {
        return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + '/';
    }

    /**
     * Builds the list URI for a table under the game provider authority; insert appends the new
     * row id to it to form the URI it returns.
     */
    public static Uri getUri(String tableName) {
        return Uri.parse("content://com.pelnenix.appA359TZk4wL.game.provider/" + getBasePath(tableName));
    }

    /**
     * A write sent to this URI notifies this URI, because notifyChange always uses the request URI
     * and never the list URI from getUri.
     */
    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://com.pelnenix.appA359TZk4wL.game.provider/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        // The helper is stored in the static field that all data methods read.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(
        @NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder
    ) {
        // A refused caller gets null in place of a cursor.
        if(!verifyPackageIsAllowed(getCallingPackage(), TAG, "query")) {
            return null;
        }

        String tableName = getTableName(uri);
        // For a one-row URI such as ".../game/player/5", the selection gains "_id = ?" after the
        // caller's own clause and the arguments gain "5" after the caller's, so the placeholders
        // stay in order.
        selection = rowSelection(uri, selection);
        selectionArgs = rowSelectionArgs(uri, selectionArgs);

        Cursor cursor;
        // Reads also go through the writable database.
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // The cast through Object lets a holder that is a plain SQLiteDatabase be routed through
        // the instrumentation helper; any other holder is called directly. The same pattern
        // repeats in each write method.
        if ((Object) db instanceof SQLiteDatabase) {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db,tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Ties the cursor to the request URI, so a later notifyChange on that URI tells
                // the cursor's observers to reload.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final String type;
        // Only the two update URIs get a type string; list URIs, row URIs and unknown URIs all
        // give null.
        switch (uriMatcher.match(uri)) {
        case 305:
            type = "playerUpdateType";
            break;
        case 304:
            type = "playerProgressUpdateType";
            break;
        default:
            type = null;
            break;
        }
        return type;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Be sure to abort early for unwanted callers:
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
            return null;
        }

        String tableName = getTableName(uri);
        long id;
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        if ((Object) db instanceof SQLiteDatabase) {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
        } else {
            id = db.insert(tableName, null, values);
        }

        // A negative id means the insert failed; the caller then gets Uri.EMPTY and no
        // notification is sent.
        Uri insertedUri = Uri.EMPTY;

        if (id >= 0) {
            // E.g. new row 7 in player gives the player list URI with 7 appended.
            insertedUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return insertedUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Be sure to abort early for unwanted callers:
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "delete")) {
            return 0;
        }

        String tableName = getTableName(uri);
        selection = rowSelection(uri, selection);
        selectionArgs = rowSelectionArgs(uri, selectionArgs);
        int count = 0;
        SQLiteDatabaseHolder db = database.getWritableDatabase();

        // Errors from the delete are logged and swallowed. Count then stays at 0, so the caller
        // sees nothing deleted and no change is notified.
        try {
            if ((Object) db instanceof SQLiteDatabase) {
                count = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            } else {
                count = db.delete(tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Be sure to abort early for unwanted callers.
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "update")) {
            return 0;
        }

        String tableName = getTableName(uri);
        selection = rowSelection(uri, selection);
        selectionArgs = rowSelectionArgs(uri, selectionArgs);
        int rowsAffected;
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Unlike in delete, exceptions from update reach the caller.
        if ((Object) db instanceof SQLiteDatabase) {
            rowsAffected = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
        } else {
            rowsAffected = db.update(tableName, values, selection, selectionArgs);
        }

        if (rowsAffected > 0) {
            notifyChange(uri);
        }

        return rowsAffected;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Bulk insert is checked under the same "insert" method name as a single insert.
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
            return 0;
        }

        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int length = values.length;

        // All rows go in one transaction. endTransaction in finally commits only when
        // setTransactionSuccessful was reached, and otherwise rolls back every row.
        db.beginTransaction();
        try {
            long id = 0;
            int t;
            for (t = 0; t < length; t++) {
                if ((Object) db instanceof SQLiteDatabase) {
                    // insertOrThrow throws on an error rather than returning -1. The throw skips
                    // setTransactionSuccessful, so the finally block rolls back the whole batch.
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, values[t]);
                } else {
                    id = db.insertOrThrow(tableName, null, values[t]);
                }
                // A negative id stops the loop, and t is then the number of rows inserted before
                // it.
                if (id < 0) {
                    break;
                }
            }
            if (t >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
            // Returns the number of completed loop passes, e.g. values.length when every row went
            // in.
            return t;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps the list, row and update codes of one table to that table's name. Any other URI throws
     * IllegalArgumentException before the database is touched.
     */
    private String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case 200:
        case 100:
            return "achievements";
        case 201:
        case 101:
            return "categories";
        case 205:
        case 105:
        case 305:
            return "player";
        case 206:
        case 106:
            return "player_actions";
        case 204:
        case 104:
        case 304:
            return "player_progress";
        case 203:
        case 103:
            return "rule_actions";
        case 202:
        case 102:
            return "game_info";
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * A one-row URI (codes 2xx) limits the caller's selection to the row with its _id.
     */
    private static String rowSelection(Uri uri, String selection) {
        return uriMatcher.match(uri) / 100 == 2 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    /**
     * Appends the last path segment, the row id, after any caller arguments to fill the "_id = ?"
     * placeholder added by rowSelection. Both methods match the same URI, so they agree on when to
     * add it.
     */
    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        return uriMatcher.match(uri) / 100 == 2 ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext() is null before the provider is attached; notifications and cursor watching
        // are then skipped.
        if (getContext() == null) {
            return null;
        } else {
            return getContext().getContentResolver();
        }
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // A null observer means no observer is left out. A ConcurrentModificationException
                // thrown while notifying is dropped, so the write still returns its result.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ignored) {
            }
        }
    }

    @Override public boolean verifyPackageIsAllowed(
            String packageName,
            String tag,
            String methodName
    ) {
        // Defers entirely to the base class check.
        return super.verifyPackageIsAllowed(packageName, tag, methodName);
    }
}
