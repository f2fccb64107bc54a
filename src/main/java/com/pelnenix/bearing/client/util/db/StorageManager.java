/*
 * Creates the app's event database on first use and keeps one open handle for it. getInstance
 * returns a manager tied to the current application context, and getWritableDatabase opens the
 * database lazily under that manager's lock. The schema runs only when the database file is first
 * created.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Opens the app's database, which holds the event data that the providers and models read.
 */
public class StorageManager {
    /**
     * Every table except event_settings has an oid that is unique with ON CONFLICT REPLACE, so
     * inserting an existing oid deletes the old row and adds the new one. event_settings applies
     * the same rule to name. Because the helper version stays 1, editing a statement here does not
     * change a database that already exists.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE organizations (pk INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, organization_name TEXT, featured TEXT, is_sponsor TEXT, location_name TEXT, location_oid TEXT, sponsorship_level_oid TEXT)",
            "CREATE TABLE sponsorship_levels (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, name TEXT)",
            "CREATE TABLE locations (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, name TEXT)",
            "CREATE TABLE assets (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, entity_table_name TEXT, entity_record_oid TEXT, asset_type TEXT, asset_url TEXT)",
            "CREATE TABLE group_restrictions (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, group_oid TEXT, entity_table_name TEXT, entity_record_oid TEXT)",
            "CREATE TABLE user_groups (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, name TEXT)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, contact_id TEXT, first_name TEXT, last_name TEXT, sort_index INTEGER, visible_on_attendee_list TEXT)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, email TEXT, is_linkedin_connection TEXT)",
            "CREATE TABLE attachments (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, kind TEXT, name TEXT, url TEXT, updated_at TEXT, last_sync TEXT)",
            "CREATE TABLE http_retry (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, method TEXT, url TEXT, body TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, oid TEXT UNIQUE ON CONFLICT REPLACE, name TEXT, attendee_attachments_api TEXT)",
            "CREATE TABLE event_settings (_id INTEGER PRIMARY KEY, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
    };

    /**
     * The manager is replaced whenever the application context changes, and the open database goes
     * with it.
     */
    private static StorageManager instance;

    private final Context context;
    private SQLiteDatabaseHolder database;

    private StorageManager(Context context) {
        this.context = context;
    }

    /**
     * The manager of the running application; a new application (a new process) gets a new one.
     */
    public static synchronized StorageManager getInstance() {
        Context context = ApplicationDelegate.getContext();
        // The contexts are compared by identity, so only a different Context object makes a new
        // manager.
        if (instance == null || instance.context != context) {
            instance = new StorageManager(context);
        }
        return instance;
    }

    /**
     * The open database, or null when it cannot be opened.
     */
    @Nullable
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        // The database is opened on the first call. A failed open leaves the field null, so the
        // next call tries again.
        if (database == null) {
            try {
                // An open failure shows up as an SQLiteException. It is logged here, and callers
                // then get null.
                database = SQLiteDatabaseHolder.open(context, "bearing.db", SCHEMA);
            } catch (SQLiteException e) {
                CCLogger.error("StorageManager", "getWritableDatabase", e.getMessage(), e);
            }
        }
        return database;
    }
}
