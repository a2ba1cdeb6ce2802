/*
 * Groups provider, authorization code, code verifier and state code into one internal value.
 */
package io.lanvira.auth.oAuth

internal data class OAuthAuthenticateParams(
    val provider: OAuthProvider,
    val authorizationCode: String,
    val codeVerifier: String,
    val stateCode: String
)
