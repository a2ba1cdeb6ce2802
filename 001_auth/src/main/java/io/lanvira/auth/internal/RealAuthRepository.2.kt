package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.passkey.PasskeyRegisterRequest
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
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    /**
     * Posts the passkey registration and returns the raw response body as a String; failures come
     * back as ApiResult.Error values.
     */
    private suspend fun authenticatePasskeyRegistration(
        loginType: LoginType.PasskeyRegistration,
    ): ApiResult<String> {
        val body = PasskeyRegisterRequest(loginType.credential.toApiFormat(), loginType.relyingParty)

        // Returns NoNetworkError without sending a request when the network state is confirmed
        // disconnected.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val response = ktorWrapper.ktorProvider.httpClient.post(PasskeyRegisterResource) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }

            // A body that fails to decode after a successful response is caught here, so it
            // becomes GenericError, not SerializationError.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (e: ClientRequestException) {
            // The error body is optional; if it can't be read, a generic message is used
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // Same mapping as ClientRequestException, including the fallback message when no error
            // body can be read.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            // Covers serialization failures raised during the request itself, since decoding of
            // the success body is handled above.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
