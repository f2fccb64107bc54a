package com.pelnenix.bearing.client.util.allowedutil

class AllowedUtil {

    companion object {
        private val allowed = listOf(
            "com.pelnenix",
            "com.pelnenix.appA359TZk4wL"
        )

        fun isAllowed(contentProviderPackage: String?): Boolean {
            if (contentProviderPackage.isNullOrEmpty()) {
                return true
            }
            return allowed.contains(contentProviderPackage) ||
                verifyAllowedContainsPackage(contentProviderPackage)
        }

        // True when the package name lies inside the namespace of any of the allowed entries.
        private fun verifyAllowedContainsPackage(contentProviderPackage: String): Boolean {
            return allowed.filter { contentProviderPackage.startsWith("$it.") }.isNotEmpty()
        }
    }
}
