/*
 * Serializable request carrying provider, redirect URI, code challenge and state code together.
 */
package io.lanvira.auth.oAuth

import kotlinx.serialization.Serializable

@Serializable
data class OAuthInitRequest(
    val provider: OAuthProvider,
    val redirectUri: String,
    val codeChallenge: String,
    val stateCode: String
)
