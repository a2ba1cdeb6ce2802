package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.network.ApiResult

/**
 * Refreshes an authentication session by exchanging a refresh token for a new session.
 */
internal interface AuthRefreshService {
    /**
     * Takes the current login method as well as both tokens when requesting a new session.
     */
    suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse>
}
