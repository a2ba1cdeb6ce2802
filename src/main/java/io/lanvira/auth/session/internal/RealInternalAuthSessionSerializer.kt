/*
 * Writes a session to JSON and reads it back. Only the tokens and login method are written, and
 * reading gives back InternalAuthSessionTokens rather than a full session. Both directions share
 * one Json configuration, so the output of serialize is the input that deserializeOrNull expects.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealInternalAuthSessionSerializer : InternalAuthSessionSerializer {
    /**
     * ignoreUnknownKeys lets JSON with extra fields still decode. With explicitNulls off, a null
     * property such as a missing identityToken is left out when encoding and read back as null
     * when absent.
     */
    private val internalAuthSessionSerializer = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override fun serialize(internalAuthSession: InternalAuthSession): String {
        val authSessionTokens = InternalAuthSessionTokens(
            accessToken = internalAuthSession.accessToken,
            refreshToken = internalAuthSession.refreshToken,
            loginMethod = internalAuthSession.loginMethod,
            identityToken = internalAuthSession.identityToken,
        )

        return internalAuthSessionSerializer.encodeToString(authSessionTokens)
    }

    /**
     * Any decoding failure, such as malformed text or a missing required field, gives null instead
     * of throwing.
     */
    override fun deserializeOrNull(json: String): InternalAuthSessionTokens? {
        return try {
            internalAuthSessionSerializer.decodeFromString(json)
        } catch (e: Exception) {
            null
        }
    }
}
