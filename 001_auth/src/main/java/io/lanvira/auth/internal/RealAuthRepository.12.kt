package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

/**
 * kotlin-inject builds this class through its constructor, so ktorWrapper comes from the component
 * graph.
 */
@Inject
/**
 * Real implementation of [AuthRepository] that calls the auth backend over HTTP through
 * [KtorWrapper]. All methods are `suspend` and return [ApiResult].
 *
 * @param ktorWrapper the HTTP layer used for the resource requests.
 */
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {
    /**
     * Refresh the session tokens using the refresh token.
     */
    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        // Yields NoNetworkError without a request when the device is known to be offline.
        val refreshResponse: ApiResult<String> = ktorWrapper.postResult(
            RefreshSessionResource,
            mapOf("refresh_token" to refreshToken),
            AuthType.Authorization(authToken),
        )
        // The request result stays a raw String, success or failure, and is handed whole to the
        // shared converter along with the caller's current login method to produce the session
        // response.
        return convertAuthResponseToInternalSession(refreshResponse, currentLoginMethod)
    }

}
