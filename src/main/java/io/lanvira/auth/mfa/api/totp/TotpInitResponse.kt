package io.lanvira.auth.mfa.api.totp

import kotlinx.serialization.Serializable

/**
 * Response from TOTP initialization.
 *
 * The [totpSecret] is the TOTP secret.
 * The [totpAuthUrl] is the auth URL for the same secret.
 */
@Serializable
internal data class TotpInitResponse(
    val totpSecret: String,
    val totpAuthUrl: String,
)
