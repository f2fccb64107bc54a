/*
 * Decides whether the app runs in a tampered environment and, if so, blocks it with an alert that
 * ends the process. startDetection passes the Activity's Application to
 * wasApplicationTamperedWith, which combines a package-name prefix check, emulator markers,
 * RootBeer root checks and the debuggable flag. Any single failing check counts as tampering.
 */
package com.pelnenix.util.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.pelnenix.bearing.R
import com.scottyab.rootbeer.RootBeer
import kotlin.system.exitProcess

object AntiTamperingUtility {

    /**
     * A prefix match, so a suffixed name such as the allowed name plus ".debug" also passes.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun verifyPackageNameValid(packageName: String): Boolean =
        packageName.startsWith("com.pelnenix.appA359TZk4wL")

    // True when none of the common emulator markers are present.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun verifyRunningOnRealDevice(): Boolean =
        !(
            Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.BRAND.startsWith("generic") ||
                Build.DEVICE.startsWith("generic") ||
                Build.PRODUCT == "google_sdk"
            )

    fun verifyDeviceNotRooted(context: Context): Boolean =
        RootBeer(context).run {
            // The && chain short-circuits, so the remaining RootBeer checks are skipped once one
            // of them reports root.
            !detectRootManagementApps() &&
                !detectPotentiallyDangerousApps() &&
                !checkForBinary("busybox") &&
                !checkForRWPaths() &&
                !detectTestKeys() &&
                !checkSuExists() &&
                !checkForRootNative() &&
                !checkForMagiskBinary()
        }

    fun verifyRunningOnSafeDevice(context: Context): Boolean =
        verifyRunningOnRealDevice() && verifyDeviceNotRooted(context)

    /**
     * Masks the flag bit: flags containing FLAG_DEBUGGABLE (0x2) give a non-zero result and so
     * false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun verifyDebuggableFlagOff(applicationInfo: ApplicationInfo): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0

    /**
     * Evaluated left to right, so the device checks run only when the package name passes.
     */
    private fun wasApplicationTamperedWith(context: Application) = !(
        verifyPackageNameValid(context.packageName) &&
            verifyRunningOnSafeDevice(context) &&
            verifyDebuggableFlagOff(context.applicationInfo)
        )

    /**
     * Non-cancelable means back or an outside tap cannot dismiss it; the button's cancel() is what
     * fires the cancel listener.
     */
    private fun triggerTamperingAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.security_anti_tampering_alert_title)
            .setMessage(R.string.security_anti_tampering_alert_message)
            .setCancelable(false)
            .setNegativeButton(R.string.universal_ok) { dialog: DialogInterface, _: Int -> dialog.cancel() }
            .setOnCancelListener {
                // Both dismissal routes end here, so the app cannot continue past the alert.
                exitProcess(0)
            }
            .create()
            .show()
    }

    @JvmStatic
    fun startDetection(activity: Activity?) {
        // A null activity skips detection entirely.
        activity?.let {
            if (wasApplicationTamperedWith(activity.application)) {
                triggerTamperingAlert(activity)
            }
        }
    }
}
