// Stands in for Google sign-in on the device (a sign-in service): an ID token for the challenge's nonce, signed
// with a key that the server stand-in checks as Google's.
package chat.mural.stubs

import chat.mural.AccountViewModel
import chat.mural.GoogleIdTokenSource
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object GoogleSignInStandIn : GoogleIdTokenSource {
    /** The Google account on this device that signs in. */
    @Volatile var email = "learner@localhost"
    /**
     * Google signs ID tokens with RS256 and its own published keys. This stub signs with HS256 and
     * a random key made for each run, so only its own verify accepts the tokens.
     */
    private val key = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "HmacSHA256")
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    override suspend fun idToken(serverClientID: String, nonce: String): String {
        val subject = MessageDigest.getInstance("SHA-256").digest(email.toByteArray()).take(10).joinToString("") { "%02x".format(it) }
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", serverClientID)
            put("sub", subject)
            put("email", email)
            put("nonce", nonce)
            put("exp", System.currentTimeMillis() / 1000 + 3600)
        }
        val unsigned = base64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64.encodeToString(claims.toString().toByteArray())
        return unsigned + "." + sign(unsigned)
    }

    /** The token's claims when Google signed it and it has not expired, else null. */
    internal fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).toByteArray(), parts[2].toByteArray())) return null
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        return claims.takeIf { it.string("iss") == "https://accounts.google.com" && it["exp"]!!.jsonPrimitive.long * 1000 > System.currentTimeMillis() }
    }

    /** Makes the app ask this stand-in for its Google ID tokens. */
    fun install() {
        AccountViewModel.googleIdTokens = this
    }

    private fun sign(data: String) = base64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))
}
