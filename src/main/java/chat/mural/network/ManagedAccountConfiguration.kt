/*
 * Builds the managed account settings, an HTTPS origin and a server client ID, from system
 * properties or build constants. It yields null unless both values pass validation.
 */
package chat.mural.network

import chat.mural.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ManagedAccountConfiguration private constructor(
    val origin: HttpUrl,
    val googleServerClientID: String,
) {
    companion object {
        /** The build's settings; the system properties mural.managedOrigin and mural.googleClientID replace them. */
        fun configured(): ManagedAccountConfiguration? =
            parse(managedOrigin(), System.getProperty("mural.googleClientID") ?: BuildConfig.GOOGLE_SERVER_CLIENT_ID)

        /**
         * MinuteCommerceConfiguration reads the same origin.
         */
        internal fun managedOrigin(): String = System.getProperty("mural.managedOrigin") ?: BuildConfig.MANAGED_API_ORIGIN

        fun parse(origin: String, clientID: String): ManagedAccountConfiguration? {
            return origin.toHttpUrlOrNull()?.takeIf { isSupported(it, clientID) }?.let { value ->
                ManagedAccountConfiguration(origin = value, googleServerClientID = clientID)
            }
        }

        private fun isSupported(origin: HttpUrl, clientID: String): Boolean {
            return origin.scheme == "https" &&
                origin.username.isEmpty() &&
                origin.password.isEmpty() &&
                origin.encodedPath == "/" &&
                origin.query == null &&
                origin.fragment == null &&
                origin.port == HttpUrl.defaultPort(
                    scheme = origin.scheme,
                ) &&
                Regex(pattern = "[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com")
                    .matches(input = clientID)
        }
    }
}
