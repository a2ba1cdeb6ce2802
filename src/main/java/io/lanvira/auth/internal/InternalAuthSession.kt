package io.lanvira.auth.internal

/**
 * identityToken may be null, but accessToken and refreshToken are always present in a session.
 */
data class InternalAuthSession(
    val user: InternalLanviraUser,
    val accessToken: String,
    val refreshToken: String,
    val identityToken: String?,
    val loginMethod: LoginMethod,
)
