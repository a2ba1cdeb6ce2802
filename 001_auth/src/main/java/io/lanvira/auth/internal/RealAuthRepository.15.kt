package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.otp.OtpRequestType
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
    private val ktorWrapper: KtorWrapper
) : AuthRepository {

    /**
     * Returns Success(Unit) only when the response decodes and its success flag is true.
     * Exceptions are mapped to ApiResult.Error instead of being thrown.
     */
    override suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit> {
        val sendOtpRequest = SendOtpResource(otpRequestType.apiPath())
        val requestBody: Map<String, String> = otpRequestType.requestBody()
        // Only a confirmed disconnect skips the request; an unknown network state still attempts
        // it.
        val sendOtpResponse: ApiResult<OtpInitResponse> = if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            ApiResult.Error.NoNetworkError
        } else {
            try {
                ktorWrapper.ktorProvider.httpClient.post(sendOtpRequest) {
                    ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                    setBody(requestBody)
                }.runCatching {
                    // A decode failure here is caught by runCatching, so it becomes GenericError
                    // and never reaches the SerializationException handler below.
                    body<OtpInitResponse>()
                }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            message = "The was an issue" +
                                " decoding the network response.",
                            exception = it,
                        )
                    },
                )
            } catch(e: ClientRequestException) {
                // An error body that cannot be decoded is treated as absent
                val errorResponse: LanviraHttpErrorResponse? = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    code = e.response.status.value,
                    data = errorResponse,
                    error = e,
                    message = errorResponse?.error ?: "Something went wrong",
                )
            } catch(e: HttpExceptions) {
                // Handled the same way as ClientRequestException, with the same fallback message
                // when the body has no error text.
                val errorResponse: LanviraHttpErrorResponse? = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    code = e.response.status.value,
                    data = errorResponse,
                    error = e,
                    message = errorResponse?.error ?: "Something went wrong",
                )
            } catch(e: SerializationException) {
                // Only reached by exceptions raised outside the runCatching above, such as while
                // encoding the request body.
                ApiResult.Error.SerializationError(
                    message = "Something went wrong while serializing the response",
                    error = e,
                )
            } catch(e: Exception) {
                ApiResult.Error.GenericError(
                    exception = e,
                    message = "Something went wrong",
                )
            }
        }

        // A successful HTTP call whose body reports success=false is still an error for callers.
        return when (sendOtpResponse) {
            is ApiResult.Error -> sendOtpResponse
            is ApiResult.Success -> if (sendOtpResponse.value.success) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error.GenericError(message = "Error sending OTP.", exception = AuthenticationException("Error sending OTP."))
            }
        }
    }
}
