package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Injected implementation; all network access goes through the shared KtorWrapper.
 */
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    /**
     * Generates an OAuth URL for the specified provider, optionally authenticated with a token.
     *
     * @param oAuthInitRequest The request object containing the OAuth provider details.
     * @param authToken Optional authentication token for the request, can be null.
     * @return The result encapsulating the OAuth initialization response, which includes the generated URL.
     */
    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?
    ): ApiResult<OAuthInitResponse> {
        val body = mapOf(
            "provider" to oAuthInitRequest.provider.toRequestBody(),
            "redirect_to" to oAuthInitRequest.redirectUri,
            "code_challenge" to oAuthInitRequest.codeChallenge,
            "state_code" to oAuthInitRequest.stateCode
        )
        // With a null token, no Authorization header is sent and the request goes out
        // unauthenticated.
        val authType: AuthType = if (authToken != null) {
            AuthType.Authorization(authToken)
        } else {
            AuthType.None
        }

        // Only a confirmed disconnect short-circuits, before any request is built; an unknown
        // network state still attempts the call.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected()) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = httpClient.post(OauthInitResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // A body that fails to decode on a successful response becomes GenericError here, so
            // the SerializationException branch below never sees it.
            runCatching { response.body<OAuthInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                }
            )
        } catch (e: ClientRequestException) {
            // Try to decode Lanvira's error payload; fall back to a generic message
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The HTTP status code is kept even when the error payload is missing.
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            // Same mapping as the ClientRequestException branch: if the error payload cannot be
            // decoded, errorBody is null and the fallback message is used.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // Must stay last, because each catch is tried in order and this one also matches the
            // more specific exception types above.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Creates an authentication factor for a third-party provider using the provided request or JWT.
     *
     * @param createFactorProviderJwtRequest The request details for creating the factor provider.
     * @param authToken The authentication token to validate the request.
     * @return A [ApiResult] containing success with the created factor ID or an error if the operation fails.
     */
    override suspend fun createThirdPartyFactorFromJwt(
        createFactorProviderJwtRequest: CreateFactorProviderJwtRequest,
        authToken: String
    ): ApiResult<CreateFactorProviderJwtResponse> {
        return ktorWrapper.performRequest<CreateFactorProviderJwtResponse, FactorProviderJwtResource>(
            AuthType.Authorization(authToken)
        ) {
            FactorProviderJwtResource
        }.bodyOrError()
    }
}
