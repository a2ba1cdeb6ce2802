/*
 * Serializable payload with one required token string, read from an object's token field.
 */
package io.lanvira.auth.mfa.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MfaVerifyResponse(
    val token: String,
)
