/*
 * Holds one stored session's tokens and login method.
 */
package io.lanvira.auth.persistence

import io.lanvira.auth.internal.LoginMethod
import kotlinx.serialization.Serializable

/**
 * Only identityToken may be null.
 */
@Serializable
internal data class InternalAuthSessionTokens(
    val accessToken: String,
    val refreshToken: String,
    val loginMethod: LoginMethod,
    val identityToken: String?,
)
