package chat.mural.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Origin of the minute commerce service: a plain HTTPS origin outside openai.com. */
class MinuteCommerceConfiguration private constructor(val origin: HttpUrl) {
    companion object {
        /** The managed origin (ManagedAccountConfiguration.managedOrigin) serves minute commerce too. */
        fun configured(): MinuteCommerceConfiguration? = parse(ManagedAccountConfiguration.managedOrigin())

        /**
         * The suffix check includes the dot, so only real subdomains are excluded, not hosts
         * merely ending in those letters.
         */
        fun parse(value: String): MinuteCommerceConfiguration? =
            value.toHttpUrlOrNull()
                ?.takeIf { it.scheme == "https" && it.username.isEmpty() && it.password.isEmpty() &&
                    it.port == 443 && it.encodedPath == "/" && it.query == null &&
                    it.fragment == null && it.host != "openai.com" &&
                    !it.host.endsWith(".openai.com") }
                ?.let(::MinuteCommerceConfiguration)
    }
}
