/*
 * Serves a read-only list of sponsor organizations to callers that pass the inherited package
 * check. query gets a query builder from the StorageManager singleton's writable database and maps
 * projection keys to aliased columns. It joins each organization to its sponsorship level,
 * location, main image and a per-organization group-restriction summary. It then keeps only
 * sponsors the current user's groups may see. delete, insert and update change nothing and return
 * 0 or null.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends SecureContentProvider {
    private static final UriMatcher uriMatcher;
    private static final String TAG = EventContentProvider.class.getSimpleName();

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.pelnenix.appA359TZk4wL.sponsors.provider", "sponsors", 0);
    }

    /**
     * Returns a fixed content URI for the sponsors path.
     */
    public static Uri getUri() {
        return Uri.parse("content://com.pelnenix.appA359TZk4wL.sponsors.provider/sponsors");
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }


    @Nullable
    @Override
    public String getType(Uri uri) {
        return "sponsor";
    }


    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }


    @Override
    public boolean onCreate() {
        return false;
    }


    /**
     * Adds no logic of its own; it returns whatever the superclass check returns.
     */
    public boolean verifyPackageIsAllowed(String packageName, String TAG, String action) {
        return super.verifyPackageIsAllowed(packageName, TAG, action);
    }


    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A refused caller gets a null cursor instead of an exception.
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "query")) {
            return null;
        }

        Map<String, String> projectionMap;

        // With no database, the query returns null before any builder is created.
        if (StorageManager.getInstance().getWritableDatabase() == null) {
            return null;
        }

        SQLiteQueryBuilderHolder queryBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();

        // Callers pass the keys as projection entries, and the builder emits the mapped SQL; o.pk
        // is aliased to _id, the column name Android cursor adapters look for.
        projectionMap = new HashMap<>();

        projectionMap.put("o.pk", "o.pk AS _id");
        projectionMap.put("o.oid", "o.oid AS oid");
        projectionMap.put("o.featured", "o.featured AS featured");
        projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
        projectionMap.put("o.organization_name", "o.organization_name AS organization_name");

        // Prefer the linked location's name, falling back to the organization's own location name
        projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
        // Because the join is a left join, this is NULL for an organization with no matching
        // sponsorship level.
        projectionMap.put("s.name", "s.name AS sponsorship_level");

        queryBuilder.setProjectionMap(projectionMap);

        // The left joins keep every organization even when it lacks a level, location or image.
        // The subquery gives one row per restricted organization, with accessible true when at
        // least one of its restriction groups is found in user_groups.
        String tables = "organizations o "
                + "LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid "
                + "LEFT OUTER JOIN locations l ON o.location_oid = l.oid "
                + "LEFT OUTER JOIN assets a ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN' "
                + " LEFT OUTER JOIN ( "
                + "SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible FROM group_restrictions gr LEFT JOIN user_groups g ON (gr.group_oid = g.oid) "
                + "WHERE entity_table_name = 'organizations' GROUP BY gr.entity_record_oid"
                + " ) gr ON o.oid = gr.entity_record_oid";

        queryBuilder.setTables(tables);

        // Suppose an organization is restricted to groups G1 and G2, and user_groups holds only
        // G2; COUNT is 1, so accessible is 1 and the row is kept. If neither group is present,
        // accessible is 0 and the row is dropped. An organization with no restrictions has no
        // subquery row, so gr.accessible is NULL and the row is kept.
        queryBuilder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");

        // The clause starts with " AND" because appendWhere adds its text to the condition already
        // appended above.
        queryBuilder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");

        // The caller's selection is combined with the appended conditions; no grouping or having
        // clause is applied.
        return queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
