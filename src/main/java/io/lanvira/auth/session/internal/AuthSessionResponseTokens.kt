/*
 * Bundles a token and a refresh token, both non-null, with a nullable identity token.
 */
package io.lanvira.auth.session.internal

internal data class AuthSessionResponseTokens(
    val token: String,
    val refreshToken: String,
    val identityToken: String?,
)
