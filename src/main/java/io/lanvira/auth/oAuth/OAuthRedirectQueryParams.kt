/*
 * Immutable data class pairing code and state strings, both required and non-null.
 */
package io.lanvira.auth.oAuth

internal data class OAuthRedirectQueryParams(
    val code: String,
    val state: String
)
