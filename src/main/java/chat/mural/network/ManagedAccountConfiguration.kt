package chat.mural.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ManagedAccountConfiguration private constructor(
    val origin: HttpUrl,
    val googleServerClientID: String,
) {
    companion object {
        fun parse(origin: String, clientID: String): ManagedAccountConfiguration? {
            return origin.toHttpUrlOrNull()?.takeIf { isSupported(it, clientID) }?.let { value ->
                ManagedAccountConfiguration(origin = value, googleServerClientID = clientID)
            }
        }

        /**
         * Accepts only a bare HTTPS origin on port 443, with no credentials, path, query or
         * fragment.
         */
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
