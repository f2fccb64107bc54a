/*
 * Serves read-only attendee rows, each joined to its contact, from the shared writable database.
 * The query is available only to callers passing the inherited package check. query supports
 * paging through the limit and offset URI parameters and registers the URI for change
 * notifications on the returned cursor. getUri builds a per-oid URI, and getProjection builds
 * table-qualified column lists for this join. delete, insert, update and getType do nothing and
 * return 0 or null.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;

public class AttendeeContentProvider extends SecureContentProvider {
	private static final String TAG = EventContentProvider.class.getSimpleName();

	private static String getBasePath(String oid)
	{
		// Always ends with a slash, so the URI from getUri ends with the oid followed by a slash.
		return "attendee/" + oid + "/";
	}

	public static Uri getUri(String oid)
	{
		return Uri.parse("content://com.pelnenix.appA359TZk4wL.attendee.provider/" +
			getBasePath(oid));
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "query")) {
			return null;
		}

		SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
		if (db == null) {
			return null;
		}
		SQLiteQueryBuilderHolder queryBuilder = db.getSQLiteQueryBuilder();
		queryBuilder.setTables("attendees a LEFT OUTER JOIN contacts c ON a.contact_id = c.oid");

		try {
			String limit = uri.getQueryParameter("limit");
			String offset = uri.getQueryParameter("offset");

			String params = null;
			// Paging applies only when both parameters are present. With limit=20 and offset=40,
			// the string is "40,20", which SQLite reads as "skip 40 rows, return up to 20".
			if (limit != null && offset != null) {
				StringBuilder builder = new StringBuilder();
				builder.append(offset);
				builder.append(",");
				builder.append(limit);

				params = builder.toString();
			}

			Cursor c = queryBuilder.query(
					projection,
					selection,
					selectionArgs,
					null,
					null,
					sortOrder,
					params);

			// Observers registered for the same URI will be told to re-query when a change is
			// notified on it.
			if (c != null) {
				ContentResolver contentResolver = getContentResolver();
				if (contentResolver != null) {
					c.setNotificationUri(contentResolver, uri);
				}
			}

			return c;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] strings) {
		return 0;
	}

	@Nullable
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
		return 0;
	}

	/**
	 * Names are prefixed with the attendees alias to avoid ambiguity across the join. For example,
	 * {"name"} becomes a.name, a.sort_index, c.is_linkedin_connection, a.visible_on_attendee_list.
	 */
	public static String[] getProjection(String[] names) {
		ArrayList<String> columns = new ArrayList<>();
		for (String name : names) {
			columns.add("a." + name);
		}
		columns.add("a.sort_index");
		columns.add("c.is_linkedin_connection");
		columns.add("a.visible_on_attendee_list");

		return columns.toArray(new String[]{});
	}

	@Nullable
	private ContentResolver getContentResolver() {
		Context context = getContext();
		if (context == null) {
			return null;
		}
		return context.getContentResolver();
	}

	public boolean verifyPackageIsAllowed(String packageName, String TAG, String action) {
		return super.verifyPackageIsAllowed(packageName, TAG, action);
	}
}
