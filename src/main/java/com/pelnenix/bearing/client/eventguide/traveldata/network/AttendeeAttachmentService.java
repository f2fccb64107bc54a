/*
 * Runs as a background job that downloads an event's attendee travel-data attachments and mirrors
 * them into the attachments provider. fetchAttendeeAttachments puts the event oid into an intent
 * and enqueues it. onHandleWork then requires a non-empty oid, an authenticated user, a stored
 * Event and a non-empty attachments API URL before calling fetchAttachments. fetchAttachments
 * makes a synchronous GET and turns each returned record into a delete, if the record is marked
 * deleted, or otherwise an insert. It applies all of these as one batch under the attachments
 * provider authority.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.Attachment;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeAttachmentService extends JobIntentService {
	private static final String TAG = AttendeeAttachmentService.class.getSimpleName();
	/**
	 * Intent extra key, written by fetchAttendeeAttachments and read back by onHandleWork.
	 */
	private static final String EVENT_OID_KEY = "eventOid";

	public static void fetchAttendeeAttachments(Context context, @NonNull String eventOid) {
		final Intent intent = new Intent(context, AttendeeAttachmentService.class);
		intent.putExtra(EVENT_OID_KEY, eventOid);
		enqueueWork(context, intent);
	}

	public static void enqueueWork(Context context, Intent intent) {
		// JobIntentService expects the same job id on every enqueue for a given service class, so
		// the id comes from a fixed resource.
		enqueueWork(context, AttendeeAttachmentService.class, R.id.attendee_attachment_service_job, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		String eventOid = intent.getStringExtra(EVENT_OID_KEY);

		// Each failed precondition ends the job silently, with no request made.
		if (TextUtils.isEmpty(eventOid) || !AuthenticationHelper.isAuthenticated()) {
			return;
		}

		Event event = SyncObject.findFirstByOid(Event.class, eventOid);
		if (event == null) {
			return;
		}

		String url = event.getAttendeeAttachmentsApi();
		if (!TextUtils.isEmpty(url)) {
			fetchAttachments(eventOid, url);
		}
	}

	protected void fetchAttachments(@NonNull final String eventOid, String url) {
		// inline is set to Integer.MAX_VALUE (2147483647). deleted=included asks for deleted
		// records too, and those become delete operations below.
		final Uri.Builder uriBuilder = Uri.parse(url).
				buildUpon().
				appendQueryParameter("inline", Integer.toString(Integer.MAX_VALUE)).
				appendQueryParameter("kind", "traveldata").
				appendQueryParameter("deleted", "included");

		CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(uriBuilder.toString());
		// On a missing result or an error, the provider is left untouched.
		if (result == null || result.getError() != null) {
			CCLogger.warn(AttendeeAttachmentService.class, "fetchAttachments", "error getting result");
			return;
		}

		// One timestamp is computed per fetch, so every row inserted by this run carries the same
		// last_sync value; in UTC, the ZZ pattern renders the offset as +00:00.
		String currentTimestamp = new DateTime(DateTimeZone.UTC).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ"));

		// A payload that is not a JSON array is ignored.
		if (result.getResult() != null && result.getResult().getObject() instanceof JSONArray) {
			JSONArray attachmentsJson = (JSONArray) result.getResult().getObject();
			Uri contentProviderUri = AttachmentsContentProvider.getUri(eventOid).build();
			ArrayList<ContentProviderOperation> operations = new ArrayList<>(attachmentsJson.length());

			for (int i = 0; i < attachmentsJson.length(); i++) {
				// optJSONObject yields null for elements that are not objects, and those are
				// skipped.
				JSONObject attachmentJson = attachmentsJson.optJSONObject(i);
				if (attachmentJson != null) {
					// isNull is true both when deleted_at is absent and when it is JSON null, so
					// only a present, non-null deleted_at triggers the delete.
					if (!attachmentJson.isNull("deleted_at")) {
						// The attachment was deleted
						String[] oidArgs = {attachmentJson.optString("oid")};
						operations.add(ContentProviderOperation.newDelete(contentProviderUri)
								.withSelection("oid=? ", oidArgs)
								.build());
					} else {
						// Insert the attachment
						Attachment attachment = Attachment.buildAttachmentFromJSON(attachmentJson);
						ContentValues values = attachment.getContentValues();
						// last_sync is added after the model's own values, so it is set on every
						// insert from this fetch.
						values.put("last_sync", currentTimestamp);
						operations.add(ContentProviderOperation.newInsert(contentProviderUri)
								.withValues(values).build());
					}
				}
			}
			// Operations run in list order. Any exception is only logged, and the method returns
			// normally.
			try {
				ApplicationDelegate.getContext().getContentResolver().applyBatch("com.pelnenix.appA359TZk4wL.attachments.provider", operations);
			} catch (Exception e) {
				CCLogger.error(TAG, "fetchAttachments", e.toString(), e);
			}
		}
	}
}
