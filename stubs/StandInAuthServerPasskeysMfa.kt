// Stands in for: the passkey part (WebAuthn relying party: passkeys/*, mfa/passkeys/*) and the MFA
// part (mfa/totp/*, mfa/passwordless_sms/*, MFA tokens) of the Lanvira auth API server. Part of
// StandInAuthServer.
package io.lanvira.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.Signature
import java.util.UUID

/** A passkey challenge this server issued: for "register", "link", "authenticate" or "mfa". */
internal class PasskeyChallenge(val purpose: String, val relyingParty: String, val userId: String)

private const val MFA_TOKEN_LIFETIME_MILLIS = 5 * 60_000L

internal fun StandInAuthServer.passkeyAndMfaRoutes(): Map<String, (Call) -> JsonElement> = mapOf(
    "POST passkeys/register/init" to { c ->
        val userId = "user-${UUID.randomUUID()}"
        registrationOptions(c.req("relying_party"), "register", userId, userId, emptyList())
    },
    "POST passkeys/register" to { c ->
        val (challenge, account) = registeredCredential(c, "register")
        session(newUser(challenge.userId).also { it.accounts += account })
    },
    "POST passkeys/link/init" to { c ->
        val user = user(c)
        val rp = c.req("relying_party")
        val name = user.accounts.firstNotNullOfOrNull { it.str("address") ?: it.str("phoneNumber") } ?: user.id
        registrationOptions(rp, "link", user.id, name, user.passkeys().filter { passkeyRelyingParties[it] == rp })
    },
    "POST passkeys/link" to { c ->
        val user = user(c)
        user.accounts += registeredCredential(c, "link", user.id).second
        user.json()
    },
    "POST passkeys/authenticate/init" to { c -> authenticationOptions(c.req("relying_party"), "authenticate", "", null) },
    "POST passkeys/authenticate" to { c ->
        c.req("challenge")
        session(assertion(c, "authenticate", null).first)
    },
    "POST passkeys/unlink" to { c ->
        val user = user(c)
        requireMfa(c, user)
        val id = c.req("credential_id")
        val account = user.find("passkey", "credential_id", id) ?: throw Fail(400, "account_not_found", "No passkey $id on this user")
        if (id in user.mfaPasskeys() && c.bool("remove_as_mfa") == false) {
            throw Fail(400, "passkey_enrolled_in_mfa", "The passkey is enrolled in MFA; unlink it with remove_as_mfa")
        }
        user.accounts.remove(account)
        passkeyRelyingParties.remove(id)
        syncPasskeyMfa(user)
        user.json()
    },
    "POST mfa/passkeys/init" to { c ->
        val user = user(c)
        val rp = c.req("relying_party")
        val enrolled = user.mfaPasskeys().filter { passkeyRelyingParties[it] == rp }
        if (enrolled.isEmpty()) throw Fail(400, "mfa_not_enrolled", "No passkey of $rp is enrolled in MFA")
        authenticationOptions(rp, "mfa", user.id, enrolled)
    },
    "POST mfa/passkeys/enrollment" to { c ->
        val user = user(c)
        requireMfa(c, user)
        val ids = (c.body["credential_ids"] as? JsonArray ?: throw Fail(400, "invalid_request", "Missing credential_ids"))
            .map { (it as JsonPrimitive).content }
        ids.firstOrNull { it !in user.passkeys() }?.let { throw Fail(400, "account_not_found", "No passkey $it on this user") }
        val removed = user.mfaPasskeys() - ids.toSet()
        user.accounts.replaceAll { if (it.str("type") == "passkey") it.with("enrolled_in_mfa" to (it.str("credential_id") in ids)) else it }
        if (c.bool("remove_for_login") == true) {
            user.accounts.removeAll { it.str("type") == "passkey" && it.str("credential_id") in removed }
            removed.forEach(passkeyRelyingParties::remove)
        }
        syncPasskeyMfa(user)
        user.json()
    },
    "POST mfa/passkeys/verify" to { c ->
        val user = user(c)
        val credentialId = assertion(c, "mfa", user.id).second
        if (credentialId !in user.mfaPasskeys()) throw Fail(400, "mfa_not_enrolled", "The passkey is not enrolled in MFA")
        mfaToken(user)
    },
    "POST mfa/totp/init" to { c ->
        val user = user(c)
        requireMfa(c, user)
        val secret = base32Encode(randomBytes(20)).also { user.pendingTotpSecret = it }
        buildJsonObject {
            put("totpSecret", secret)
            put("totpAuthUrl", "otpauth://totp/Lanvira:${user.id}?secret=$secret&issuer=Lanvira&algorithm=SHA1&digits=6&period=30")
        }
    },
    "POST mfa/totp/enroll" to { c ->
        val user = user(c)
        val secret = user.pendingTotpSecret ?: throw Fail(400, "totp_not_initialized", "Call mfa/totp/init first")
        checkTotp(secret, c.req("code"))
        user.totpSecret = secret
        user.pendingTotpSecret = null
        user.mfaMethods["totp"] = now()
        user.json()
    },
    "POST mfa/totp/unenroll" to { c ->
        val user = user(c)
        requireMfa(c, user)
        if (user.mfaMethods.remove("totp") == null) throw Fail(400, "mfa_not_enrolled", "TOTP is not enrolled")
        user.totpSecret = null
        user.json()
    },
    "POST mfa/totp/verify" to { c ->
        val user = user(c)
        checkTotp(user.totpSecret ?: throw Fail(400, "mfa_not_enrolled", "TOTP is not enrolled"), c.req("code"))
        mfaToken(user)
    },
    "POST mfa/passwordless_sms/init" to { c ->
        val user = user(c)
        when (c.req("action")) {
            "enroll" -> {
                requireMfa(c, user)
                sendCode("mfa", c.req("phoneNumber"))
            }
            "verify" -> sendCode("mfa", user.mfaPhone ?: throw Fail(400, "mfa_not_enrolled", "SMS MFA is not enrolled"))
            else -> throw Fail(400, "invalid_request", "action must be enroll or verify")
        }
        buildJsonObject { put("success", true) }
    },
    "POST mfa/passwordless_sms/enroll" to { c ->
        val user = user(c)
        val phone = c.req("phoneNumber")
        checkCode("mfa", phone, c.req("code"))
        user.mfaPhone = phone
        user.mfaMethods["sms"] = now()
        user.json()
    },
    "POST mfa/passwordless_sms/unenroll" to { c ->
        val user = user(c)
        requireMfa(c, user)
        if (user.mfaMethods.remove("sms") == null) throw Fail(400, "mfa_not_enrolled", "SMS MFA is not enrolled")
        user.mfaPhone = null
        user.json()
    },
    "POST mfa/passwordless_sms/verify" to { c ->
        val user = user(c)
        checkCode("mfa", user.mfaPhone ?: throw Fail(400, "mfa_not_enrolled", "SMS MFA is not enrolled"), c.req("code"))
        mfaToken(user)
    },
)

// ---- MFA ----

/** While the user has MFA methods, the call needs a valid MFA token in `lanvira-mfa-token`. */
private fun StandInAuthServer.requireMfa(c: Call, user: StandInUser) {
    if (user.mfaMethods.isEmpty()) return
    val token = c.header("lanvira-mfa-token")
    val (userId, expiresAt) = token?.let { mfaTokens[it] } ?: fail403()
    if (userId != user.id || expiresAt <= System.currentTimeMillis()) fail403()
}

private fun fail403(): Nothing = throw Fail(403, "missing_or_invalid_mfa", "MFA required")

private fun StandInAuthServer.mfaToken(user: StandInUser): JsonElement {
    val token = b64url(randomBytes(32))
    mfaTokens[token] = user.id to System.currentTimeMillis() + MFA_TOKEN_LIFETIME_MILLIS
    return buildJsonObject { put("token", token) }
}

/** RFC 6238 check, allowing one 30-second step either side. */
private fun checkTotp(secret: String, code: String) {
    val now = System.currentTimeMillis()
    if ((-1..1).none { totp(secret, now + it * 30_000L) == code }) throw Fail(400, "invalid_mfa_code", "Invalid TOTP code")
}

private fun StandInAuthServer.syncPasskeyMfa(user: StandInUser) {
    if (user.mfaPasskeys().isEmpty()) user.mfaMethods.remove("passkey") else user.mfaMethods.putIfAbsent("passkey", now())
}

private fun StandInUser.passkeys(): List<String> = accounts.filter { it.str("type") == "passkey" }.map { it.str("credential_id")!! }

private fun StandInUser.mfaPasskeys(): List<String> =
    accounts.filter { it.str("type") == "passkey" && (it["enrolled_in_mfa"] as? JsonPrimitive)?.booleanOrNull == true }
        .map { it.str("credential_id")!! }

// ---- WebAuthn ----

private fun StandInAuthServer.registrationOptions(rp: String, purpose: String, userId: String, name: String, exclude: List<String>): JsonElement {
    val challenge = b64url(randomBytes(32))
    passkeyChallenges[challenge] = PasskeyChallenge(purpose, rp, userId)
    return buildJsonObject {
        putJsonObject("options") {
            put("challenge", challenge)
            putJsonObject("rp") { put("id", rp); put("name", rp) }
            putJsonObject("user") { put("id", b64url(userId.encodeToByteArray())); put("name", name); put("display_name", name) }
            putJsonArray("pub_key_cred_params") { addJsonObject { put("type", "public-key"); put("alg", -7) } }
            put("timeout", 60000)
            putJsonObject("authenticator_selection") {
                put("authenticator_attachment", "platform")
                put("require_resident_key", true)
                put("resident_key", "required")
                put("user_verification", "preferred")
            }
            putJsonArray("exclude_credentials") { exclude.forEach { addJsonObject { put("id", it); put("type", "public-key") } } }
            put("attestation", "none")
        }
    }
}

private fun StandInAuthServer.authenticationOptions(rp: String, purpose: String, userId: String, allow: List<String>?): JsonElement {
    val challenge = b64url(randomBytes(32))
    passkeyChallenges[challenge] = PasskeyChallenge(purpose, rp, userId)
    return buildJsonObject {
        putJsonObject("options") {
            put("challenge", challenge)
            put("rp_id", rp)
            put("timeout", 60000)
            put("user_verification", "preferred")
            if (allow != null) putJsonArray("allow_credentials") { allow.forEach { addJsonObject { put("id", it); put("type", "public-key") } } }
        }
    }
}

private fun clientData(response: JsonObject, type: String): Pair<ByteArray, String> {
    val bytes = b64urlDecode(response.req("client_data_json"))
    val data = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    // Only type and challenge are read from clientDataJSON, and its origin is never compared. A
    // relying party that follows the WebAuthn specification also rejects any origin it does not
    // expect.
    if (data.str("type") != type) throw Fail(400, "invalid_client_data", "clientDataJSON type is not $type")
    return bytes to data.req("challenge")
}

private fun checkRpIdHash(authenticatorData: ByteArray, rp: String) {
    if (!authenticatorData.copyOf(32).contentEquals(sha256(rp.encodeToByteArray()))) {
        throw Fail(400, "invalid_authenticator_data", "authenticatorData is not for relying party $rp")
    }
}

/**
 * Checks a registration (clientDataJSON carries a challenge issued for [purpose], the relying party and,
 * for links, [userId]) and returns the challenge and the new passkey account with the credential's public key.
 */
private fun StandInAuthServer.registeredCredential(c: Call, purpose: String, userId: String? = null): Pair<PasskeyChallenge, JsonObject> {
    val rp = c.req("relying_party")
    val credential = c.body.obj("authenticator_response")
    val response = credential.obj("response")
    val challengeText = clientData(response, "webauthn.create").second
    val challenge = passkeyChallenges[challengeText]?.takeIf { it.purpose == purpose && it.relyingParty == rp && (userId == null || it.userId == userId) }
        ?: throw Fail(400, "invalid_challenge", "clientDataJSON does not carry a challenge issued for this registration")
    // When authenticator_data is absent, the rpIdHash check is skipped and registration still
    // succeeds. No attestation object is parsed; the key is taken as sent in public_key. The
    // WebAuthn registration steps instead take the credential public key and the rpIdHash from the
    // authenticator data.
    response.str("authenticator_data")?.let { checkRpIdHash(b64urlDecode(it), rp) }
    val id = credential.req("id")
    if (owner("passkey", "credential_id", id) != null) throw Fail(400, "credential_exists", "Credential $id is already registered")
    val publicKey = response.req("public_key")
    runCatching { ecPublicKey(publicKey) }.onFailure { throw Fail(400, "invalid_public_key", "public_key is not an SPKI EC public key") }
    passkeyChallenges.remove(challengeText)
    passkeyRelyingParties[id] = rp
    return challenge to account(
        "passkey", "credential_id" to id, "public_key" to publicKey, "enrolled_in_mfa" to false, "verified_at" to now(), *verified(),
    )
}

/**
 * Checks an assertion: a challenge issued for [purpose] (and [userId]) in clientDataJSON, equal to the
 * echoed `challenge` when sent, a credential registered for the relying party, and the ECDSA P-256
 * signature (DER) over authenticatorData || SHA-256(clientDataJSON). Returns the owner and credential id.
 */
private fun StandInAuthServer.assertion(c: Call, purpose: String, userId: String?): Pair<StandInUser, String> {
    val rp = c.req("relying_party")
    val credential = c.body.obj("authenticator_response")
    val response = credential.obj("response")
    val (clientDataBytes, challengeText) = clientData(response, "webauthn.get")
    passkeyChallenges[challengeText]?.takeIf { it.purpose == purpose && it.relyingParty == rp && (userId == null || it.userId == userId) }
        ?: throw Fail(400, "invalid_challenge", "clientDataJSON does not carry a challenge issued for this relying party")
    c.str("challenge")?.let { if (it != challengeText) throw Fail(400, "invalid_challenge", "challenge differs from clientDataJSON") }
    val id = credential.req("id")
    val owner = owner("passkey", "credential_id", id)?.takeIf { passkeyRelyingParties[id] == rp && (userId == null || it.id == userId) }
        ?: throw Fail(400, "unknown_credential", "No passkey $id is registered for $rp")
    val authenticatorData = b64urlDecode(response.req("authenticator_data"))
    // Only the leading 32-byte rpIdHash of authenticatorData is checked; the flags byte and the
    // signature counter are not read. So an assertion without the user-present flag still verifies
    // here, whereas the WebAuthn specification has the relying party check that flag.
    checkRpIdHash(authenticatorData, rp)
    val publicKey = ecPublicKey(owner.find("passkey", "credential_id", id)!!.str("public_key")!!)
    val valid = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(authenticatorData)
            update(sha256(clientDataBytes))
            verify(b64urlDecode(response.req("signature")))
        }
    }.getOrDefault(false)
    if (!valid) throw Fail(400, "invalid_signature", "The passkey signature does not verify")
    passkeyChallenges.remove(challengeText)
    owner.touch("passkey", "credential_id", id, now())
    return owner to id
}
