package io.lanvira.auth

/**
 * Private to this file. Data class equality compares both token strings.
 */
private data class AuthTokens(
    val accessToken: String,
    val refreshToken: String
)
