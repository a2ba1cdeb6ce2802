// Stands in for: the device's passkey authenticator (the platform credential provider that the app
// reaches through Credential Manager and hands to the library as its PasskeyHandler). It keeps
// ES256 (ECDSA P-256) credentials in memory, per relying party.
package io.lanvira.stubs

import io.lanvira.auth.passkey.PasskeyHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Takes WebAuthn options JSON (camelCase, as the library encodes them) and answers WebAuthn
 * RegistrationResponseJSON / AuthenticationResponseJSON.
 *
 * Registration: a new P-256 key pair; `attestationObject` is real CBOR of a "none" attestation
 * (`{"fmt":"none","attStmt":{},"authData":…}`), whose authenticator data carries the attested
 * credential (zero AAGUID, credential id, COSE ES256 key); `publicKey` is the SPKI DER of the key.
 * Assertion: authenticator data (rpIdHash, flags UP|UV, sign count) and a DER ECDSA signature over
 * authenticatorData || SHA-256(clientDataJSON), made with the credential's private key.
 */
class StandInPasskeyAuthenticator : PasskeyHandler {
    private class Credential(val id: ByteArray, val rpId: String, val userHandle: String, val keyPair: KeyPair) {
        var signCount = 0
    }

    /**
     * Keys live only in this list, so they vanish with the instance, whereas a real platform
     * authenticator keeps passkeys across app restarts.
     */
    private val credentials = mutableListOf<Credential>()

    /** Ids (base64url) of the credentials held for [rpId], oldest first. */
    fun credentialIds(rpId: String): List<String> = synchronized(credentials) { credentials.filter { it.rpId == rpId }.map { b64url(it.id) } }

    override suspend fun createCredential(registrationOptions: String): Result<String> = runCatching {
        val options = Json.parseToJsonElement(registrationOptions).jsonObject
        val rpId = options.getValue("rp").jsonObject.text("id")
        val algorithms = options["pubKeyCredParams"]?.jsonArray?.map { it.jsonObject.text("alg").toInt() }.orEmpty()
        check(-7 in algorithms) { "NotSupportedError: only ES256 (-7) is supported" }
        val excluded = options["excludeCredentials"]?.jsonArray?.map { it.jsonObject.text("id") }.orEmpty()
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val credential = Credential(randomBytes(16), rpId, options.getValue("user").jsonObject.text("id"), keyPair)
        synchronized(credentials) {
            check(credentials.none { it.rpId == rpId && b64url(it.id) in excluded }) { "InvalidStateError: this authenticator already holds an excluded credential" }
            credentials += credential
        }
        val clientData = clientData("webauthn.create", options.text("challenge"))
        // UP and UV are set with no user prompt or verification, while a real authenticator sets
        // them only after the user confirms, such as by screen lock or biometric.
        val authenticatorData = authenticatorData(rpId, FLAGS_UP_UV or FLAG_AT, 0) + ByteArray(16) +
            ByteBuffer.allocate(2).putShort(credential.id.size.toShort()).array() + credential.id + coseKey(keyPair.public as ECPublicKey)
        val attestationObject = Cbor().apply {
            head(MAP, 3)
            text("fmt"); text("none")
            text("attStmt"); head(MAP, 0)
            text("authData"); bytes(authenticatorData)
        }.toByteArray()
        buildJsonObject {
            put("id", b64url(credential.id))
            put("rawId", b64url(credential.id))
            put("type", "public-key")
            putJsonObject("response") {
                put("clientDataJSON", b64url(clientData))
                put("attestationObject", b64url(attestationObject))
                putJsonArray("transports") { add("internal"); add("hybrid") }
                put("publicKeyAlgorithm", -7)
                put("publicKey", b64url(keyPair.public.encoded))
                put("authenticatorData", b64url(authenticatorData))
            }
            put("authenticatorAttachment", "platform")
            putJsonObject("clientExtensionResults") {}
        }.toString()
    }

    override suspend fun getCredential(authenticationOptions: String): Result<String> = runCatching {
        val options = Json.parseToJsonElement(authenticationOptions).jsonObject
        val rpId = options.text("rpId")
        val allowed = options["allowCredentials"]?.jsonArray?.map { it.jsonObject.text("id") }.orEmpty()
        val (credential, signCount) = synchronized(credentials) {
            // Picks the newest matching credential without asking, whereas Credential Manager
            // shows the user a chooser when several passkeys match.
            val chosen = credentials.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || b64url(it.id) in allowed) }
                ?: error("NoCredentialException: no passkey for $rpId")
            chosen to ++chosen.signCount
        }
        val clientData = clientData("webauthn.get", options.text("challenge"))
        val authenticatorData = authenticatorData(rpId, FLAGS_UP_UV, signCount)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(credential.keyPair.private)
            update(authenticatorData)
            update(sha256(clientData))
            sign()
        }
        buildJsonObject {
            put("id", b64url(credential.id))
            put("rawId", b64url(credential.id))
            put("type", "public-key")
            putJsonObject("response") {
                put("clientDataJSON", b64url(clientData))
                put("authenticatorData", b64url(authenticatorData))
                put("signature", b64url(signature))
                put("userHandle", credential.userHandle)
            }
            put("authenticatorAttachment", "platform")
            putJsonObject("clientExtensionResults") {}
        }.toString()
    }

    private fun clientData(type: String, challenge: String): ByteArray = buildJsonObject {
        put("type", type)
        put("challenge", challenge)
        // The origin is a fixed string, whereas on Android it is "android:apk-key-hash:" followed
        // by the base64url SHA-256 of the app's signing certificate.
        put("origin", "android:apk-key-hash:stand-in")
    }.toString().encodeToByteArray()

    /** rpIdHash || flags || signCount (big-endian). */
    private fun authenticatorData(rpId: String, flags: Int, signCount: Int): ByteArray =
        sha256(rpId.encodeToByteArray()) + byteArrayOf(flags.toByte()) + ByteBuffer.allocate(4).putInt(signCount).array()

    /** COSE_Key of an ES256 key: {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}, keys in canonical order. */
    private fun coseKey(key: ECPublicKey): ByteArray = Cbor().apply {
        head(MAP, 5)
        int(1); int(2)
        int(3); int(-7)
        int(-1); int(1)
        int(-2); bytes(key.w.affineX.unsigned32())
        int(-3); bytes(key.w.affineY.unsigned32())
    }.toByteArray()

    private fun BigInteger.unsigned32(): ByteArray = toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content ?: error("Missing $key in the options")

    /** The few CBOR (RFC 8949) items the attestation needs: integers, byte and text strings, maps. */
    private class Cbor : ByteArrayOutputStream() {
        fun head(major: Int, value: Long) {
            val type = major shl 5
            when {
                value < 24 -> write(type or value.toInt())
                value < 0x100 -> { write(type or 24); write(value.toInt()) }
                value < 0x10000 -> { write(type or 25); write(ByteBuffer.allocate(2).putShort(value.toShort()).array()) }
                else -> { write(type or 26); write(ByteBuffer.allocate(4).putInt(value.toInt()).array()) }
            }
        }

        fun int(value: Long) = if (value >= 0) head(UNSIGNED, value) else head(NEGATIVE, -1 - value)

        fun int(value: Int) = int(value.toLong())

        fun bytes(value: ByteArray) {
            head(BYTES, value.size.toLong())
            write(value)
        }

        fun text(value: String) {
            val utf8 = value.encodeToByteArray()
            head(TEXT, utf8.size.toLong())
            write(utf8)
        }

        fun head(major: Int, value: Int) = head(major, value.toLong())
    }

    private companion object {
        const val FLAGS_UP_UV = 0x05
        const val FLAG_AT = 0x40
        const val UNSIGNED = 0
        const val NEGATIVE = 1
        const val BYTES = 2
        const val TEXT = 3
        const val MAP = 5
    }
}
