package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.logging.LanviraLogger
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
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        // Passkey logins use their own flows; every other login type goes through the shared
        // authenticate post.
        val authenticateResponse =
            when (loginType) {
                is LoginType.PasskeyRegistration -> authenticatePasskeyRegistration(loginType = loginType)
                is LoginType.PasskeyAuthentication -> authenticatePasskeyAuthentication(loginType = loginType)
                else -> postAuthenticate(loginType = loginType)
            }

        // Every result, success or error, is passed through the conversion together with the login
        // method.
        return convertAuthResponseToInternalSession(
            authResponse = authenticateResponse,
            loginMethod = toLoginMethod(loginType),
        )
    }

    // Posts the login request and maps any failure to the matching ApiResult error.
    private suspend fun postAuthenticate(loginType: LoginType): ApiResult<String> {
        val resource = AuthenticateResource(path = loginType.apiPath())
        val body = loginType.requestBody()

        // Only a confirmed disconnect stops the call early, returning NoNetworkError without
        // sending anything; an unknown network state still attempts the request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val response = sendAuthenticateRequest(resource = resource, body = body)
            // Decoding failures are caught here as GenericError, so a SerializationException while
            // reading the body never reaches the outer SerializationError branch.
            try {
                val jsonString: String =
                    response.body()
                ApiResult.Success(jsonString)
            } catch (decodingError: Throwable) {
                ApiResult.Error.GenericError(
                    cause = decodingError,
                    errorMessage = "The was an issue decoding the network response.",
                )
            }
        } catch (e: ClientRequestException) {
            httpError(e.response, e)
        } catch (e: HttpExceptions) {
            httpError(e.response, e)
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    private suspend fun sendAuthenticateRequest(
        resource: AuthenticateResource,
        body: Map<String, String>,
    ): HttpResponse =
        ktorWrapper.ktorProvider.httpClient
            .post(resource) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }

    private suspend fun httpError(
        response: HttpResponse,
        cause: Throwable,
    ): ApiResult.Error.HttpError {
        // Reading the error body is best effort: if it fails, responseBody is null, the default
        // message is used, and httpError itself never throws from parsing.
        val responseBody =
            try {
                response.body<LanviraHttpErrorResponse?>()
            } catch (_: Throwable) {
                null
            }
        val errorMessage = responseBody?.error ?: "Something went wrong"
        return ApiResult.Error.HttpError(
            httpCode = response.status.value,
            errorResponse = responseBody,
            throwable = cause,
            errorMessage = errorMessage,
        )
    }
}
