/*
 * Gives per-event access to the attachments table through the EventBasedContentProvider base
 * class. That class is told the table and key column by getTableName and getOidColumn, and it
 * narrows queries through whereClauseForUri. defaultQuery is a client-side helper that builds the
 * event's collection URI and can filter by kind and sort newest-updated first.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public class AttachmentsContentProvider extends EventBasedContentProvider {
	private static final int ALL_ATTACHMENTS = 1;
	private static final int SINGLE_ATTACHMENT = 2;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The first "*" segment matches the event oid; the second pattern adds an attachment oid
		// as the last segment.
		uriMatcher.addURI("com.pelnenix.appA359TZk4wL.attachments.provider", "*/attachments", ALL_ATTACHMENTS);
		uriMatcher.addURI("com.pelnenix.appA359TZk4wL.attachments.provider", "*/attachments/*", SINGLE_ATTACHMENT);
	}


	public static Uri.Builder getUri(@NonNull String eventOid) {
		return getUri("com.pelnenix.appA359TZk4wL.attachments.provider", eventOid, "attachments");
	}

	public static Cursor defaultQuery(@NonNull ContentResolver resolver, @NonNull String eventOid, @Nullable String attachmentKind, boolean sortByUpdated) {
		return defaultQuery(resolver, eventOid, attachmentKind, null, sortByUpdated);
	}

	/**
	 * The array named selection is passed as the projection argument of the resolver query. A null
	 * or empty kind adds no clause, so attachments of every kind come back.
	 */
	public static Cursor defaultQuery(@NonNull ContentResolver resolver, @NonNull String eventOid, @Nullable String attachmentKind, @Nullable String[] selection, boolean sortByUpdated) {
		String kindClause = null;
		String[] kindArgs = null;

		if (!TextUtils.isEmpty(attachmentKind)) {
			kindClause = "kind=? ";
			kindArgs = new String[]{attachmentKind};
		}

		return resolver.query(
				getUri(eventOid).build(),
				selection,
				kindClause, kindArgs,
				sortByUpdated ? "updated_at DESC" : null);
	}

	@Override
	protected String whereClauseForUri(@NonNull Uri uri, String whereClause) throws IllegalArgumentException {
		switch (uriMatcher.match(uri)) {
			case ALL_ATTACHMENTS:
				return whereClause;
			case SINGLE_ATTACHMENT:
				// For example, last segment a'b with caller clause kind=? gives oid = 'a''b' AND
				// (kind=?). sqlEscapeString quotes the value and doubles the inner quote, and the
				// parentheses stop an OR in the caller's clause from bypassing the oid test.
				whereClause = "oid = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
						(TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ")");
				break;
			default:
				// Any URI that matches neither pattern is rejected here.
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return whereClause;
	}

	@Override
	public String getOidColumn() {
		return "oid";
	}

	@Override
	public String getTableName() {
		return "attachments";
	}
}
