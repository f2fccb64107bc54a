/*
 * Robolectric tests of the app's content providers, run through the ContentResolver against rows
 * written straight into StorageManager's database. They cover the sponsors view with its joins and
 * group restrictions, and attendee paging by limit and offset. They also cover attachment and
 * retry rows addressed by URI, and the check on the calling package. values,
 * clearFileProviderCache and callAs are public static helpers that other tests import.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

    /**
     * Pairs alternating key and value arguments into ContentValues, storing each value as its
     * toString text or as null; e.g. values("sort_index", 1) puts the string "1". An odd count of
     * arguments throws at the last key.
     */
    public static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return values;
    }

    /**
     * Inserts directly into the database, bypassing the providers, so that test state does not
     * depend on the code under test.
     */
    private static void row(String table, Object... pairs) {
        StorageManager.getInstance().getWritableDatabase().insert(table, null, values(pairs));
    }

    private static String column(Cursor cursor, String name) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so a column
        // missing from the view fails the test.
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void sponsorsAreTheSponsorOrganizationsTheUserMaySee() {
        row("locations", "oid", "l1", "name", "Hall A");
        row("sponsorship_levels", "oid", "s1", "name", "Gold");
        // is_sponsor values y and t count as sponsors, while n does not; o1 gets its location and
        // level through oids, and o2 names its location directly.
        row("organizations", "oid", "o1", "organization_name", "Acme", "is_sponsor", "y", "location_oid", "l1", "sponsorship_level_oid", "s1", "featured", "1");
        row("organizations", "oid", "o2", "organization_name", "Birch", "is_sponsor", "t", "location_name", "Booth 2");
        row("organizations", "oid", "o3", "organization_name", "Cedar", "is_sponsor", "n");
        row("assets", "oid", "as1", "entity_table_name", "organizations", "entity_record_oid", "o1", "asset_type", "IMAGE_MAIN", "asset_url", "http://img/acme.png");
        // Restricting o2 to group g1 hides it until the user belongs to that group.
        row("group_restrictions", "oid", "gr1", "group_oid", "g1", "entity_table_name", "organizations", "entity_record_oid", "o2");

        // Only o1 shows, because o3 is not a sponsor and o2 is limited to a group the user lacks.
        try (Cursor cursor = resolver.query(SponsorsContentProvider.getUri(), null, null, null, "organization_name")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("o1", column(cursor, "oid"));
            assertEquals("Hall A", column(cursor, "location_name"));
            assertEquals("Gold", column(cursor, "sponsorship_level"));
            assertEquals("http://img/acme.png", column(cursor, "asset_url"));
            // _id is 1, the rowid of o1 as the first organization inserted.
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        }

        // Joining g1 lifts the restriction; sorted by name, o2 comes last, and its location_name
        // is its own column's value.
        row("user_groups", "oid", "g1");
        try (Cursor cursor = resolver.query(SponsorsContentProvider.getUri(), null, null, null, "organization_name")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("Booth 2", column(cursor, "location_name"));
        }
        // The sponsors provider refuses writes and returns null.
        assertNull(resolver.insert(SponsorsContentProvider.getUri(), values("oid", "o4")));
    }

    @Test
    public void attendeesJoinTheirContactsAndPageWithLimitAndOffset() {
        row("contacts", "oid", "c1", "is_linkedin_connection", "t");
        row("attendees", "oid", "a1", "first_name", "Ann", "contact_id", "c1", "sort_index", 1);
        row("attendees", "oid", "a2", "first_name", "Bob", "sort_index", 2);
        row("attendees", "oid", "a3", "first_name", "Cy", "sort_index", 3);
        Uri uri = AttendeeContentProvider.getUri("e1");
        // is_linkedin_connection is read below though only oid and first_name were asked for, so
        // getProjection must add the contact columns.
        String[] projection = AttendeeContentProvider.getProjection(new String[]{"oid", "first_name"});

        try (Cursor cursor = resolver.query(uri, projection, null, null, "a.sort_index")) {
            assertEquals(3, cursor.getCount());
            // The cursor watches the query's own uri, so change notices sent there reach it.
            assertEquals(uri, cursor.getNotificationUri());
            cursor.moveToFirst();
            assertEquals("t", column(cursor, "is_linkedin_connection"));
            cursor.moveToNext();
            // Bob has no contact, so the join leaves the contact column null instead of dropping
            // the row.
            assertNull(column(cursor, "is_linkedin_connection"));
        }
        // A limit of 1 and an offset of 1 over three rows sorted by sort_index leave only the
        // second row, Bob.
        Uri page = uri.buildUpon().appendQueryParameter("limit", "1").appendQueryParameter("offset", "1").build();
        try (Cursor cursor = resolver.query(page, projection, null, null, "a.sort_index")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Bob", column(cursor, "first_name"));
        }
        Uri limitOnly = uri.buildUpon().appendQueryParameter("limit", "1").build();
        try (Cursor cursor = resolver.query(limitOnly, projection, null, null, null)) {
            // With no offset the limit has no effect, and all three rows come back.
            assertEquals(3, cursor.getCount());
        }
    }

    @Test
    public void attachmentsOfAnEventAreWrittenAndReadByUriAndKind() {
        Uri all = AttachmentsContentProvider.getUri("e1").build();
        // An attachment uri is built from the provider's authority, then the event oid, then
        // attachments.
        assertEquals("content://com.pelnenix.appA359TZk4wL.attachments.provider/e1/attachments", all.toString());
        Uri first = resolver.insert(all, values("oid", "at1", "kind", "traveldata", "updated_at", "2024-01-01"));
        // Insert answers with the collection uri plus the row's oid.
        assertEquals(all + "/at1", first.toString());
        resolver.insert(all, values("oid", "at2", "kind", "ticket", "updated_at", "2024-02-01"));
        // The same oid again replaces its row.
        resolver.insert(all, values("oid", "at1", "kind", "traveldata", "name", "Flight", "updated_at", "2024-01-01"));

        // at2 comes first here although it was inserted after at1; with false and kind traveldata,
        // only the replaced at1 remains.
        try (Cursor cursor = AttachmentsContentProvider.defaultQuery(resolver, "e1", null, true)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("at2", column(cursor, "oid"));
        }
        try (Cursor cursor = AttachmentsContentProvider.defaultQuery(resolver, "e1", "traveldata", false)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Flight", column(cursor, "name"));
        }

        // A one-row URI reaches that row only, and only where the caller's clause holds too.
        assertEquals(0, resolver.delete(first, "kind=?", new String[]{"ticket"}));
        // With no clause the row uri alone picks at1, so the rename touches one row.
        assertEquals(1, resolver.update(first, values("name", "Train"), null, null));
        assertEquals(1, resolver.delete(first, null, null));
        try (Cursor cursor = resolver.query(all, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        Uri unknown = Uri.parse("content://com.pelnenix.appA359TZk4wL.attachments.provider/e1/files");
        // Any path other than attachments is unknown and raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void httpRetryUriReachesTheRowWithItsOid() {
        // Retry rows are addressed in the uri by their oid, not by _id.
        resolver.insert(HttpRetryContentProvider.getUri("r1").build(), values("oid", "r1", "url", "http://a"));
        resolver.insert(HttpRetryContentProvider.getUri("r2").build(), values("oid", "r2", "url", "http://b"));

        try (Cursor cursor = resolver.query(HttpRetryContentProvider.getUri("r2").build(), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("http://b", column(cursor, "url"));
        }
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("r1").build(), null, null));
        // The second delete finds nothing and returns 0 instead of failing.
        assertEquals(0, resolver.delete(HttpRetryContentProvider.getUri("r1").build(), null, null));
    }

    /**
     * FileProvider keeps each authority's folders for the process, but every test has folders of
     * its own.
     */
    public static void clearFileProviderCache() throws ReflectiveOperationException {
        // The field is static, read with get(null), and holds a map; clearing it makes
        // FileProvider build each authority's roots again from the current folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Makes the provider's next calls on this thread come from the package, as Binder does.
     */
    @SuppressWarnings("unchecked")
    public static void callAs(String authority, String packageName, Signature signature) throws ReflectiveOperationException {
        // The fake caller shares this process's uid, so only its package name and signature set it
        // apart.
        PackageInfo caller = new PackageInfo();
        caller.packageName = packageName;
        caller.signatures = new Signature[]{signature};
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.uid = Process.myUid();
        // Installing the package lets the package manager report its signature when the provider
        // checks it.
        shadowOf(ApplicationDelegate.getContext().getPackageManager()).installPackage(caller);
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        ContentProvider provider = resolver.acquireContentProviderClient(authority).getLocalContentProvider();
        // The provider's per-thread calling source is set directly; the provider treats it as the
        // caller on this thread until the next callAs.
        Field calling = ContentProvider.class.getDeclaredField("mCallingAttributionSource");
        calling.setAccessible(true);
        ((ThreadLocal<AttributionSource>) calling.get(provider)).set(
                new AttributionSource.Builder(Process.myUid()).setPackageName(packageName).build());
    }

    @Test
    public void callsFromOtherPackagesAreRefused() throws ReflectiveOperationException {
        Uri all = AttachmentsContentProvider.getUri("e1").build();
        resolver.insert(all, values("oid", "at1", "kind", "traveldata"));

        // Gives the app's own package a known signature so callers can be compared with it.
        Signature ours = new Signature("0a0b");
        shadowOf(ApplicationDelegate.getContext().getPackageManager()).getInternalMutablePackageInfo("com.pelnenix.appA359TZk4wL").signatures = new Signature[]{ours};
        // A package named under the app's own prefix, signed the same way, is let through.
        callAs("com.pelnenix.appA359TZk4wL.attachments.provider", "com.pelnenix.appA359TZk4wL.widget", ours);
        try (Cursor cursor = resolver.query(all, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // A different package with a different signature gets null from query.
        callAs("com.pelnenix.appA359TZk4wL.attachments.provider", "com.pelnenix.other", new Signature("0c0d"));
        assertNull(resolver.query(all, null, null, null, null));
        // A name that starts with the app's package text but lacks the dot is refused despite the
        // matching signature; insert gives null and delete 0.
        callAs("com.pelnenix.appA359TZk4wL.attachments.provider", "com.pelnenixx", ours);
        assertNull(resolver.query(all, null, null, null, null));
        assertNull(resolver.insert(all, values("oid", "at2")));
        assertEquals(0, resolver.delete(all, null, null));
        // The sponsors provider makes the same check: a foreign package name is refused even with
        // a matching signature.
        callAs("com.pelnenix.appA359TZk4wL.sponsors.provider", "com.other.app", ours);
        assertNull(resolver.query(SponsorsContentProvider.getUri(), null, null, null, null));
    }
}
