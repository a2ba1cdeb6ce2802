// Stands in for: the encodings and one-time-password arithmetic that the Lanvira auth API server
// and the device's passkey authenticator would do (base64url, base32, base58, SHA-256, RFC 6238
// TOTP). Shared by StandInAuthServer and StandInPasskeyAuthenticator.
package io.lanvira.stubs

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal val random = SecureRandom()

internal fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

/** base64url without padding, as WebAuthn and JWTs use it. */
internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun b64urlDecode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance(algorithm).run {
        init(SecretKeySpec(key, algorithm))
        doFinal(data)
    }

/** Reads a base64url SPKI DER P-256 public key. */
internal fun ecPublicKey(spkiBase64Url: String): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64urlDecode(spkiBase64Url)))

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/** RFC 4648 base32 without padding, the form authenticator apps take secrets in. */
internal fun base32Encode(bytes: ByteArray): String {
    val out = StringBuilder()
    var buffer = 0
    var bits = 0
    for (b in bytes) {
        buffer = (buffer shl 8) or (b.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            out.append(BASE32[(buffer shr (bits - 5)) and 31])
            bits -= 5
        }
    }
    if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 31])
    return out.toString()
}

internal fun base32Decode(text: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (c in text.trimEnd('=').uppercase()) {
        val value = BASE32.indexOf(c)
        require(value >= 0) { "Not a base32 character: $c" }
        buffer = (buffer shl 5) or value
        bits += 5
        if (bits >= 8) {
            out.write((buffer shr (bits - 8)) and 0xff)
            bits -= 8
        }
    }
    return out.toByteArray()
}

private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

/** Bitcoin-alphabet base58, the form of Solana addresses. */
internal fun base58Encode(bytes: ByteArray): String {
    var number = BigInteger(1, bytes)
    val out = StringBuilder()
    val radix = BigInteger.valueOf(58)
    while (number.signum() > 0) {
        val (quotient, remainder) = number.divideAndRemainder(radix)
        out.append(BASE58[remainder.toInt()])
        number = quotient
    }
    bytes.takeWhile { it.toInt() == 0 }.forEach { _ -> out.append('1') }
    return out.reverse().toString()
}

/** RFC 6238 TOTP: HMAC-SHA1 over the 30-second step counter, dynamic truncation, 6 digits. */
internal fun totp(secret: String, timeMillis: Long): String {
    val counter = ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array()
    val hash = hmac("HmacSHA1", base32Decode(secret), counter)
    val offset = hash.last().toInt() and 0x0f
    val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
    return (binary % 1_000_000).toString().padStart(6, '0')
}
