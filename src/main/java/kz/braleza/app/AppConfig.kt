/*
 * Holds the start address and two URL checks: isOwnSite needs https on HOST or a subdomain, with
 * the dot blocking lookalike hosts, and sameDocument ignores fragments.
 */
package kz.braleza.app

import android.net.Uri

object AppConfig {
    const val START_URL = "https://braleza.kz/"
    private const val HOST = "braleza.kz"

    fun isOwnSite(uri: Uri?): Boolean {
        val host = uri?.host ?: return false
        return uri.scheme == "https" && (host == HOST || host.endsWith(".$HOST"))
    }

    fun sameDocument(url: String?, location: String) =
        url != null && url.substringBefore('#') == location.substringBefore('#')
}
