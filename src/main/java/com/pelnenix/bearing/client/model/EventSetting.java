/*
 * Looks up one event setting by name in the app's database.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * A named setting of the event, from the event_settings table.
 */
public class EventSetting {

    @Nullable
    public static String settingValueForName(String name) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // There is no setting when the database cannot be opened.
        if (db == null) {
            return null;
        }
        try (Cursor cursor = db.query("event_settings", new String[]{"value"}, "name = ?", new String[]{name}, null, null, null)) {
            // Because the name column is unique, at most one row can match.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
