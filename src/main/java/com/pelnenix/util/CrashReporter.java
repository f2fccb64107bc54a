/*
 * Writes the latest crash to one fixed file in app-private storage and offers it by email.
 * saveCrashReportToFile replaces that file with a UTC-stamped header of app, build and event
 * details followed by the stack trace. crashReportExists checks for the file.
 * sendCrashReportViaEmail opens a share chooser with subject and body text, attaching the file
 * through a FileProvider URI when it exists. The recipient is the user's display email for
 * app-level admins and a fixed support address for everyone else.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        // Formatting in the UTC zone, with "z" printing the zone name, makes the stamp read the
        // same whatever zone the device uses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(utcTimeZone);

        String appCrashDate = "CC App Crash Date: " + dateFormat.format(Calendar.getInstance(utcTimeZone).getTime());
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built even when no event is selected, but printed only when the selected oid is not
        // empty.
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File reportFile = getCrashFile();

        // Deleting the old file first means only the newest crash is kept.
        if (reportFile.exists()) {
            reportFile.delete();
        }

        if (reportFile.getParentFile() != null && !reportFile.getParentFile().exists()) {
            reportFile.getParentFile().mkdirs();
        }

        try {
            reportFile.createNewFile();

            PrintWriter out = new PrintWriter(reportFile);
            out.println(appCrashDate);
            out.println(appOid);
            out.println(buildEnvironment);
            out.println(buildSha);
            out.println(releaseVersion);

            if(!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                out.println(eventOid);
            }

            // println adds its own newline after the two in the string, leaving blank lines
            // between the header and the trace.
            out.println("\n\n");
            throwable.printStackTrace(out);

            out.close();
        } catch (IOException e) {
            // Writing the crash report is best effort
        }
    }

    public boolean crashReportExists() {
        File crashFile = getCrashFile();

        return crashFile.exists();
    }

    @NonNull
    private File getCrashFile() {
        File filesDirectory = ApplicationDelegate.getContext().getFilesDir();

        return new File(filesDirectory, "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context appContext = ApplicationDelegate.getContext();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getEmailRecipient() });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The read grant lets the receiving app open the attached content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File reportFile = getCrashFile();

        // With no report file, the email goes out with subject and body only.
        if (reportFile.exists()) {
            Uri reportUri = FileProvider.getUriForFile(appContext, "com.pelnenix.appA359TZk4wL.file.provider", reportFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, reportUri);
        }

        try {
            // The chooser is started from the application context, so it needs a task of its own too.
            appContext.startActivity(Intent.createChooser(sendIntent, appContext.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(appContext, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // An app-level admin gets the report at their own address instead of the support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        }

        return "support@mail.example";
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        // The app's display name is substituted into the subject template; the body does the same
        // with its own template.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
