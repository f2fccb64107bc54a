/*
 * Robolectric tests of the attachment sync job for event e1, run against a local PlatformServer
 * that serves files from a temporary folder. Each test first stores an auth token and points the
 * event's attachments API at attachments.json. It also seeds one traveldata row, "gone". serve
 * writes the JSON the server returns. runJob calls onHandleWork directly, so the job's work runs
 * to the end on the test thread before each assertion.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import static com.pelnenix.bearing.client.util.db.ProvidersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AttendeeAttachmentServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = ApplicationDelegate.getContext();
    private final ContentResolver resolver = context.getContentResolver();
    private PlatformServer server;

    @Before
    public void signInToAnEvent() throws IOException {
        server = new PlatformServer(folder.getRoot().toPath(), 0);
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("auth_token", "token").commit();
        StorageManager.getInstance().getWritableDatabase().insert("events", null,
                values("oid", "e1", "attendee_attachments_api", server.url("attachments.json")));
        // The row the server later reports as deleted; it is inserted without last_sync, which
        // oids relies on.
        resolver.insert(AttachmentsContentProvider.getUri("e1").build(), values("oid", "gone", "kind", "traveldata"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void serve(String json) throws IOException {
        Files.writeString(folder.getRoot().toPath().resolve("attachments.json"), json);
    }

    private void runJob() {
        Intent intent = new Intent(context, AttendeeAttachmentService.class).putExtra("eventOid", "e1");
        // onHandleWork is called straight on a set-up service, bypassing JobScheduler, so the sync
        // finishes before this returns.
        Robolectric.setupService(AttendeeAttachmentService.class).onHandleWork(intent);
    }

    private String oids() {
        StringBuilder oids = new StringBuilder();
        // A null last_sync fails the test, so every listed row must have been written by a sync;
        // the seeded row, which has none, must be gone.
        try (Cursor cursor = AttachmentsContentProvider.defaultQuery(resolver, "e1", null, new String[]{"oid", "last_sync"}, false)) {
            while (cursor.moveToNext()) {
                assertNotNull(cursor.getString(1));
                oids.append(cursor.getString(0)).append(' ');
            }
        }
        return oids.toString().trim();
    }

    @Test
    public void theJobMirrorsTheServersAttachments() throws IOException {
        AttendeeAttachmentService.fetchAttendeeAttachments(context, "e1");
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling only queues a job under the app's job id; the work itself is run separately
        // by runJob.
        assertEquals(R.id.attendee_attachment_service_job, scheduler.getAllPendingJobs().get(0).getId());

        // The payload holds two live attachments, a deletion of the seeded row and a bare number
        // that is no object. The expected "a1 a2" shows that the number is skipped and the
        // deletion applied.
        serve("[{\"oid\":\"a1\",\"kind\":\"traveldata\",\"name\":\"Flight\",\"updated_at\":\"2024-01-01\",\"deleted_at\":null},"
                + "{\"oid\":\"a2\",\"kind\":\"traveldata\",\"name\":\"Hotel\"},"
                + "{\"oid\":\"gone\",\"deleted_at\":\"2024-01-02\"}, 7]");
        runJob();
        assertEquals("a1 a2", oids());
        // A second run over the same payload leaves the same two rows, so repeating a sync adds no
        // duplicates.
        runJob();
        assertEquals("a1 a2", oids());
    }

    @Test
    public void nothingChangesWhenSignedOutOrTheAnswerIsNotAnArray() throws IOException {
        // First an object instead of an array, then no file at all; neither run may touch the
        // seeded row.
        serve("{\"oid\":\"a1\"}");
        runJob();
        folder.getRoot().toPath().resolve("attachments.json").toFile().delete();
        runJob();

        serve("[{\"oid\":\"a1\"}]");
        // Clearing the account removes the auth token, so this run must not sync even though the
        // payload is now a valid array.
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear().commit();
        runJob();
        // Queried through the provider with no kind filter, so a leftover row of any kind would be
        // counted.
        try (Cursor cursor = resolver.query(AttachmentsContentProvider.getUri("e1").build(), new String[]{"oid"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("gone", cursor.getString(0));
        }
    }
}
