package io.lanvira.auth.mfa

/**
 * Secret for TOTP generation.
 */
data class TotpSecret(
    val secret: String,
    val authUrl: String,
)
