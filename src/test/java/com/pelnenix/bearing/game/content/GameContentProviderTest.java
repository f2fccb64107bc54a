/*
 * Robolectric tests of GameContentProvider over the game tables, run through the ContentResolver.
 * They check that each table accepts a query, and that achievements can be inserted, read, updated
 * and deleted with change notices. They also check that a bulk insert is all or nothing, and that
 * a URI ending in a row id acts on that row alone.
 */
package com.pelnenix.bearing.game.content;

import static com.pelnenix.bearing.client.util.db.ProvidersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
    private final Uri achievements = GameContentProvider.getUri("achievements");

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void tablesAreWrittenAndReadThroughTheProvider() {
        List<Uri> changes = new ArrayList<>();
        // Registered with descendants true, so notices on uris beneath achievements count too.
        resolver.registerContentObserver(achievements, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        // Each query must succeed, since an unknown table throws, as the scores case further down
        // shows.
        for (String table : new String[]{"categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"}) {
            resolver.query(GameContentProvider.getUri(table), null, null, null, null).close();
        }

        Uri inserted = resolver.insert(achievements, values("name", "First steps", "points", 5));
        // The returned uri is the table uri followed directly by the new id, 1 for the first row.
        assertEquals(achievements + "1", inserted.toString());
        try (Cursor cursor = resolver.query(achievements, null, null, null, null)) {
            assertEquals(achievements, cursor.getNotificationUri());
            cursor.moveToFirst();
            assertEquals("First steps", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        // A row without name breaks the NOT NULL rule, and the provider answers with Uri.EMPTY
        // rather than throwing.
        assertEquals(Uri.EMPTY, resolver.insert(achievements, values("points", 1)));
        // No row has name "none", so the update reports 0 rows.
        assertEquals(0, resolver.update(achievements, values("points", 9), "name = ?", new String[]{"none"}));
        assertEquals(1, resolver.update(achievements, values("points", 9), null, null));
        assertEquals(1, resolver.delete(achievements, null, null));
        // The insert, the matching update and the delete notify once each; the failed insert and
        // the zero-row update add nothing.
        assertEquals(3, changes.size());

        Uri player = GameContentProvider.getUpdateUri("player");
        resolver.insert(player, values("name", "Ann"));
        assertEquals(1, count(GameContentProvider.getUri("player")));
        // getType answers only for update uris; a plain table uri gives null.
        assertEquals("playerUpdateType", resolver.getType(player));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(achievements));
        assertThrows(IllegalArgumentException.class, () -> count(GameContentProvider.getUri("scores")));
    }

    @Test
    public void bulkInsertCommitsAllRowsOrNone() {
        ContentValues[] rows = {values("name", "a"), values("name", "b"), values("name", "c")};
        assertEquals(3, resolver.bulkInsert(achievements, rows));

        // The second row lacks name, so the whole batch fails and the earlier "d" is rolled back,
        // leaving three rows.
        ContentValues[] failing = {values("name", "d"), values("points", 1)};
        assertThrows(Exception.class, () -> resolver.bulkInsert(achievements, failing));
        assertEquals(3, count(achievements));
    }

    @Test
    public void aOneRowUriActsOnItsRowOnly() {
        resolver.bulkInsert(achievements, new ContentValues[]{values("name", "a"), values("name", "b"), values("name", "c")});
        // Id 2 is "b", the second row of a batch inserted into an empty table.
        Uri second = ContentUris.withAppendedId(achievements, 2);

        try (Cursor cursor = resolver.query(second, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("b", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        // The caller's clause must hold together with the row id; "a" is not row 2, so nothing is
        // updated.
        assertEquals(0, resolver.update(second, values("points", 3), "name = ?", new String[]{"a"}));
        assertEquals(1, resolver.update(second, values("points", 3), "name = ?", new String[]{"b"}));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(2, count(achievements));
    }
}
