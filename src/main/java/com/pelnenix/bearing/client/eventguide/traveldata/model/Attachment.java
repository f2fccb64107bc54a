package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A travel data attachment of the attendee, as the server sends it and the attachments table
 * keeps it.
 */
public class Attachment {
    /**
     * last_sync is not listed here, so a row built from JSON leaves that column unset.
     */
    private static final String[] COLUMNS = {"oid", "kind", "name", "url", "updated_at"};

    private final ContentValues values = new ContentValues();

    public static Attachment buildAttachmentFromJSON(JSONObject json) {
        Attachment attachment = new Attachment();
        for (String column : COLUMNS) {
            // A JSON null or a missing key stores SQL NULL. Any other value, including a number or
            // a boolean, is stored as its string.
            attachment.values.put(column, json.isNull(column) ? null : json.optString(column));
        }
        return attachment;
    }

    public ContentValues getContentValues() {
        // Returns a copy, so changes made by the caller do not reach this attachment.
        return new ContentValues(values);
    }
}
