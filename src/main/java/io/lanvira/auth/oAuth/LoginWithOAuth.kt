/*
 * Declares suspend login, link and unlink per OAuth provider, each reporting the resulting
 * LanviraUser or a failure through Result.
 */
package io.lanvira.auth.oAuth

import io.lanvira.auth.LanviraUser

interface LoginWithOAuth {
    suspend fun login(oAuthProvider: OAuthProvider, appUrlScheme: String):
            Result<LanviraUser>

    suspend fun link(oAuthProvider: OAuthProvider, appUrlScheme: String):
            Result<LanviraUser>

    suspend fun unlink(oAuthProvider: OAuthProvider, subject: String):
            Result<LanviraUser>
}
