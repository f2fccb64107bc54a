package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

public class ApplicationDelegate extends Application {
    /**
     * Set in onCreate and null before it runs, so the static helpers that read it work only after
     * the application is created.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // A crash on any thread is written to the report, then handed on to the handler that was
        // there before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The report is saved first, because the previous handler may end the process and
            // nothing after it would run.
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
