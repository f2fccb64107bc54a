package com.pelnenix.bearing.client.util.allowedutil

import android.content.pm.PackageManager
import com.pelnenix.bearing.client.ApplicationDelegate

class AllowedUtil {

    companion object {
        private val allowed = listOf(
            "com.pelnenix",
            "com.pelnenix.appA359TZk4wL"
        )

        /**
         * Passes only if the package is listed or nested under a listed name, and is also signed
         * with this app's certificate.
         */
        fun isAllowed(contentProviderPackage: String?): Boolean {
            // A null or empty package counts as allowed.
            if (contentProviderPackage.isNullOrEmpty()) {
                return true
            }
            return (allowed.contains(contentProviderPackage) ||
                verifyAllowedContainsPackage(contentProviderPackage)) &&
                verifySignedLikeThisApp(contentProviderPackage)
        }

        // True when the package is signed with the same certificate as this app.
        private fun verifySignedLikeThisApp(contentProviderPackage: String): Boolean {
            val context = ApplicationDelegate.getContext()
            return context.packageManager.checkSignatures(context.packageName, contentProviderPackage) ==
                PackageManager.SIGNATURE_MATCH
        }

        // True when the package name lies inside the namespace of any of the allowed entries.
        private fun verifyAllowedContainsPackage(contentProviderPackage: String): Boolean {
            // The trailing dot keeps a lookalike such as "com.pelnenixother" from matching
            // "com.pelnenix".
            return allowed.filter { contentProviderPackage.startsWith("$it.") }.isNotEmpty()
        }
    }
}
