package io.lanvira.auth.oAuth

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject

/** Random bytes behind a verifier or state; 32 bytes encode to 43 characters. */
private const val RANDOM_BYTE_COUNT = 32

/**
 * PKCE with the S256 method (RFC 7636). Verifiers and state codes are base64url of random bytes,
 * so they use only unreserved characters.
 */
@Inject
internal class RealPKCEHelper : PKCEHelper {
    private val secureRandom = SecureRandom()
    private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    override fun generateCodeVerifier(): String = randomBase64Url()

    override fun generateStateCode(): String = randomBase64Url()

    /** base64url without padding of the SHA-256 of the ASCII verifier. */
    override fun deriveCodeChallenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return base64Url.encode(digest)
    }

    private fun randomBase64Url(): String {
        val bytes = ByteArray(RANDOM_BYTE_COUNT)
        secureRandom.nextBytes(bytes)
        return base64Url.encode(bytes)
    }
}
