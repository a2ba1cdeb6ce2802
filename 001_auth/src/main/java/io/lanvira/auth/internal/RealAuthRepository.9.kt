package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.toInternalLanviraUser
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
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        // Reads the error body if possible and wraps it together with the status into an HTTP error.
        suspend fun handleHttpException(exception: Throwable, response: HttpResponse): ApiResult<String> {
            // runCatching keeps an unreadable or non-JSON error body from escaping this handler;
            // it becomes null, and the fixed message is used instead.
            val errorResponse = runCatching { response.body<LanviraHttpErrorResponse?>() }.getOrNull()

            return ApiResult.Error.HttpError(
                response.status.value,
                errorResponse,
                exception,
                errorResponse?.error ?: "Something went wrong",
            )
        }

        val result: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                ApiResult.Error.NoNetworkError
            } else {
                try {
                    val client = ktorWrapper.ktorProvider.httpClient
                    val response = client.post(UnlinkAccountResource("passkeys")) {
                        // The MFA header is sent only when a token is given; without one, the
                        // request goes out with no MFA header.
                        mfaToken?.let {
                            headers { append("x-lanvira-mfa-token", it) }
                        }
                        ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                        setBody(
                            PasskeyUnlinkRequest(
                                credentialId = credentialId,
                                removeAsMfa = removeAsMfa,
                            )
                        )
                    }

                    // The body is read as a raw String so that decoding into a user happens in the
                    // map step below, and a failed read becomes a GenericError.
                    val receiveResult = runCatching {
                        response.body<String>()
                    }

                    receiveResult.fold(
                        onSuccess = {
                            ApiResult.Success(it)
                        },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
                } catch (e: ClientRequestException) {
                    handleHttpException(e, e.response)
                } catch (e: HttpExceptions) {
                    handleHttpException(e, e.response)
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    // This must stay the last catch, or it would take HTTP and serialization
                    // failures away from the handlers above.
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        return result.map { jsonResponse ->
            authSessionResponseDeserializer.deserializeRawUser(jsonResponse)
        }.map { response ->
            response.toInternalLanviraUser()
        }
    }

}
