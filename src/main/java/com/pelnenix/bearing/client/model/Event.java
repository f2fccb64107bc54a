package com.pelnenix.bearing.client.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A row of the events table.
 */
public class Event extends SyncObject {

    @Override
    protected String getTableName() {
        return "events";
    }

    @Nullable
    public String getAttendeeAttachmentsApi() {
        // Null when the column is absent from the row or holds NULL.
        return values.getAsString("attendee_attachments_api");
    }

    /**
     * The oid of the event that the user picked, kept in the "event" preferences; null before one
     * is picked.
     */
    @Nullable
    public static String getSelectedEventOid() {
        // Read from the preferences on every call, so a new pick shows at once. Needs the
        // application to be created.
        return ApplicationDelegate.getContext().getSharedPreferences("event", Context.MODE_PRIVATE)
                .getString("selected_event_oid", null);
    }
}
