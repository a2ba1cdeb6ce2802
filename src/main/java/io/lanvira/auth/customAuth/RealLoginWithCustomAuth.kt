/*
 * Logs a user in with an access token taken from a caller-supplied provider, passed to the
 * internal auth manager as a custom-token login. A provider must be set first; errors come back as
 * failed results rather than thrown exceptions.
 */
package io.lanvira.auth.customAuth

import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithCustomAuth(
    private val internalAuthManager: InternalAuthManager,
) : LoginWithCustomAuth {

    private var tokenProvider: TokenProvider? = null

    override fun setTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
        // The same provider is also handed to the manager, so both hold it.
        internalAuthManager.setTokenProvider(tokenProvider)
    }

    override suspend fun loginWithCustomAccessToken(): Result<LanviraUser> {
        val tokenProvider = tokenProvider
            ?: return Result.failure(CustomAuthException("Token provider must be set before calling loginWithCustomAccessToken."))
        // A provider returning null gives a failed result, and no login call is made.
        val token = tokenProvider() ?: return Result.failure(CustomAuthException("Access token retrieved from token provider is null, logging user out."))

        return internalAuthManager.login(LoginType.CustomAccessToken(token))
    }
}
