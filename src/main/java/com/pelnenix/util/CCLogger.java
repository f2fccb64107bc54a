/*
 * Thin wrappers over android.util.Log's warning and error levels. The overloads that take a method
 * name join it to the message as "method: message". The Class overload uses the caller's simple
 * name as its tag.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under the caller's tag, with the method name leading
 * the message.
 */
public class CCLogger {
    public static void warn(Class<?> caller, String method, String message) {
        warn(caller.getSimpleName(), method, message);
    }

    public static void warn(String tag, String method, String message) {
        warn(tag, method + ": " + message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }

    public static void error(String tag, String method, String message) {
        error(tag, method + ": " + message);
    }

    public static void error(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so a null message still gets
        // logged.
        Log.e(tag, String.valueOf(message));
    }
}
