package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    /**
     * Posts the passkey credential, challenge and relying party and maps the response
     * or any failure to an ApiResult.
     */
    private suspend fun authenticatePasskeyAuthentication(
        loginType: LoginType.PasskeyAuthentication,
    ): ApiResult<String> {
        // Only a confirmed disconnect short-circuits; an unknown network state still attempts the
        // request.
        val networkState = ktorWrapper.networkStateManager.current
        if (isConfirmedDisconnected(networkState)) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        val route = AuthenticateResource(loginType.apiPath())

        val body = PasskeyAuthenticateRequest(
            loginType.credential.toApiFormat(),
            loginType.challenge,
            loginType.relyingParty,
        )

        return try {
            val response = httpClient.post(route) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }
            // The non-local return in getOrElse sends a decoding failure straight back as
            // GenericError, so the catch blocks below never see it.
            val bodyString = runCatching { response.body<String>() }
                .getOrElse { e ->
                    return ApiResult.Error.GenericError(e, "The was an issue decoding the network response.")
                }
            ApiResult.Success(bodyString)
        } catch (e: ClientRequestException) {
            // A missing or unparseable error body becomes null, falling back to the generic
            // message while keeping the status code.
            val httpError = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                httpError,
                e,
                httpError?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            val httpError = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                httpError,
                e,
                httpError?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

}
