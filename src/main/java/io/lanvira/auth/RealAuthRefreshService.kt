package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.di.KmpAppScope
import io.lanvira.network.ApiResult

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.tatarka.inject.annotations.Inject

/**
 * Centralized refresh pool for auth tokens.
 *
 * An in-flight refresh is reused only while the request matches the tokens being refreshed.
 * The finished task is dropped when the refresh fails, or the response is an Ignore action or
 * returns the same tokens; otherwise its result stays cached for the previous token pair.
 */
@KmpAppScope
@Inject
internal class RealAuthRefreshService(private val authRepository: AuthRepository) : AuthRefreshService {
    private val tasks = mutableMapOf<AuthTokens, Deferred<ApiResult<AuthSessionResponse>>>()
    private val mutex = Mutex()

    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> =
        coroutineScope {
            // The key is the exact access and refresh token pair; the login method is not part of
            // it.
            val tokens = AuthTokens(authToken, refreshToken)

            // The lock is held until the refresh finishes, so calls run one at a time, and a later
            // call with the same pair gets the stored result without a second request. A failed
            // refresh is not stored, so a retry sends a new one.
            mutex.withLock {
                val existing = tasks[tokens]
                if (existing != null) {
                    return@coroutineScope existing.await()
                }

                val refreshDeferred =
                    async {
                        authRepository.refreshSession(authToken, refreshToken, currentLoginMethod)
                    }
                tasks[tokens] = refreshDeferred

                val result = try {
                    refreshDeferred.await()
                } catch (e: Throwable) {
                    tasks.remove(tokens)
                    throw e
                }
                when (result) {
                    is ApiResult.Success -> {
                        val sessionResponse = result.value
                        val responseAccessToken = getAccessToken(sessionResponse)
                        val responseRefreshToken = getRefreshToken(sessionResponse)
                        val sameAuthTokensReturned =
                            responseAccessToken == tokens.accessToken &&
                                responseRefreshToken == tokens.refreshToken
                        // Ignore, or a reply with the same tokens, drops the entry so the next
                        // call with this pair refreshes again. Otherwise the old pair keeps
                        // mapping to the response that carries the new tokens.
                        if (sessionResponse.sessionUpdateAction is SessionUpdateAction.Ignore || sameAuthTokensReturned) {
                            tasks.remove(tokens)
                        }
                        result
                    }
                    is ApiResult.Error -> result.also { tasks.remove(tokens) }
                }
            }
        }

    /**
     * Clear yields null, which never equals the non-null request tokens, so a Clear response stays
     * cached.
     */
    private fun getAccessToken(authSessionResponse: AuthSessionResponse): String? =
        when (val action = authSessionResponse.sessionUpdateAction) {
            is SessionUpdateAction.Clear -> null
            is SessionUpdateAction.Ignore -> action.authSessionResponseTokens?.token
            is SessionUpdateAction.Set -> action.authSessionResponseTokens.token
        }

    private fun getRefreshToken(authSessionResponse: AuthSessionResponse): String? =
        when (val action = authSessionResponse.sessionUpdateAction) {
            is SessionUpdateAction.Clear -> null
            is SessionUpdateAction.Ignore -> action.authSessionResponseTokens?.refreshToken
            is SessionUpdateAction.Set -> action.authSessionResponseTokens.refreshToken
        }
}
