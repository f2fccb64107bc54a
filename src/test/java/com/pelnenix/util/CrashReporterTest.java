/*
 * Checks that starting the application installs a crash handler that writes a report file and then
 * passes the throwable on to the handler set before it. It also checks that the report can be
 * mailed through a chooser, with the recipient taken from stored account data, and that the
 * anti-tampering check shows a non-cancelable alert for test-keys builds or a debuggable app but
 * stays silent otherwise. The process-wide default handler and the Build tags are shared state, so
 * each is reset after use.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.ProvidersTest;
import com.pelnenix.util.security.AntiTamperingUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application application = (Application) ApplicationDelegate.getContext();

    @Before
    public void setUp() throws ReflectiveOperationException {
        ProvidersTest.clearFileProviderCache();
    }

    @After
    public void dropHandlers() {
        // The default uncaught handler is static for the whole JVM, so leaving the reporter's
        // handler installed would catch crashes in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void aCrashOnAnyThreadIsReportedThenHandedOn() throws InterruptedException, IOException {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before onCreate so the reporter can keep it as the handler to hand on to; set after,
        // the crash would never reach this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        application.onCreate();
        // Stored under the key the report reads for its event line, which the asserts below expect
        // as e9.
        application.getSharedPreferences("event", Context.MODE_PRIVATE).edit().putString("selected_event_oid", "e9").commit();
        assertFalse(CrashReporter.getInstance().crashReportExists());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // The throw happens off the main thread; join makes sure the handler has finished writing
        // before the file is read.
        thread.start();
        thread.join();

        assertEquals("boom", handedOn.get(0).getMessage());
        assertTrue(CrashReporter.getInstance().crashReportExists());
        List<String> lines = Files.readAllLines(new File(application.getFilesDir(), "crash_report.txt").toPath());
        // The report opens with a fixed header, one field per line with some lines left unchecked
        // between them, and the exception's own line comes at index 9.
        assertTrue(lines.get(0).matches("CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"));
        assertEquals("CC App Oid: bearing-app", lines.get(1));
        assertEquals("CC Build Sha: local", lines.get(3));
        assertEquals("CC Event Oid: e9", lines.get(5));
        assertEquals("java.lang.IllegalStateException: boom", lines.get(9));
    }

    private Intent sentReport() {
        CrashReporter.getInstance().sendCrashReportViaEmail();
        // The report goes out wrapped in a chooser; the helper returns the send intent inside it.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(application.getString(R.string.universal_action_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theReportIsMailedToSupportOrToAnAdmin() {
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException("x"));
        Intent send = sentReport();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[]{"support@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bearing "));
        // The attachment is the report file exposed through the app's file provider rather than a
        // file URI.
        assertEquals(Uri.parse("content://com.pelnenix.appA359TZk4wL.file.provider/files/crash_report.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With the admin flag set, the stored account address replaces the support address as the
        // recipient.
        application.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("app_admin", true).putString("email", "ann@mail.example").commit();
        assertArrayEquals(new String[]{"ann@mail.example"}, sentReport().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Makes starting an activity fail when nothing resolves it, so sending falls back to a
        // toast.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals(application.getString(R.string.no_email_app_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDebuggableAppOrARootedDeviceIsStoppedByTheTamperAlertAndACleanOneIsNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiTamperingUtility.startDetection(activity);
        // Default tags and a non-debuggable app show no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        ShadowBuild.setTags("test-keys");
        AntiTamperingUtility.startDetection(activity);
        // Test-keys tags alone are enough to show exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The tags are put back so the debuggable case below is triggered by the flag alone.
        ShadowBuild.setTags("release-keys");

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AntiTamperingUtility.startDetection(activity);
        // Runs the work queued on the main looper before the latest dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals(activity.getString(R.string.security_anti_tampering_alert_title), shadowOf(alert).getTitle().toString());
    }
}
