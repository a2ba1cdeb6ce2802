package io.lanvira.auth

/**
 * Data class equality compares both token strings.
 */
internal data class AuthTokens(
    val accessToken: String,
    val refreshToken: String
)
