package io.lanvira.auth.customAuth

import io.lanvira.auth.LanviraUser

/**
 * Suspending callback that returns an access token from a custom authentication system.
 */
typealias TokenProvider = suspend () -> String

/**
 * Register the token provider with setTokenProvider before calling loginWithCustomAccessToken. The
 * provider is a suspend function, so fetching the token may suspend.
 */
interface LoginWithCustomAuth {
    /**
     * Login with a custom access token.
     *
     * Before calling this method, call [setTokenProvider] to register a callback function that
     * fetches your access token from your custom authentication system.
     */
    suspend fun loginWithCustomAccessToken(): Result<LanviraUser>

    /**
     * Registers a callback function that fetches your access token from your custom authentication system.
     */
    fun setTokenProvider(tokenProvider: TokenProvider)
}
