package io.lanvira.auth.oAuth

import io.lanvira.auth.LanviraUser

/**
 * Holds information about a pending OAuth operation.
 *
 * @property state OAuth state parameter
 * @property codeVerifier PKCE code verifier
 * @property provider The OAuth provider handling the authentication
 * @property onCompleteCallback Callback to invoke when OAuth completes
 */
data class PendingOAuthInfoInternal(
    val state: String,
    val codeVerifier: String,
    val provider: OAuthProvider,
    val onCompleteCallback: (Result<LanviraUser>) -> Unit,
)
