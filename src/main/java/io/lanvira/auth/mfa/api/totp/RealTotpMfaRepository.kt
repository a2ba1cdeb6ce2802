/*
 * Calls the TOTP multi-factor endpoints over the shared Ktor client held by KtorWrapper, and turns
 * request outcomes into ApiResult values for callers. Each method follows the same path. It
 * returns NoNetworkError without sending anything when the network state is confirmed
 * disconnected. Otherwise it posts to a typed resource with the authorization header added by the
 * wrapper, then decodes the body into the expected type. Client errors and HttpExceptions become
 * HttpError, carrying the status code and the server's error body when that body can be parsed.
 * Serialization and other exceptions map to their own error kinds, and no state is kept between
 * calls.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * The injection container builds this class; its single dependency supplies the HTTP client, the
 * network state and the shared header logic.
 */
@Inject
internal class RealTotpMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : TotpMfaRepository {

    /**
     * Starts TOTP setup. The body is an empty map, and the response is decoded as
     * TotpInitResponse; the MFA token is optional here, unlike in unenroll.
     */
    override suspend fun initialize(authToken: String, mfaToken: String?): ApiResult<TotpInitResponse> {
        // Only a confirmed disconnect short-circuits; an unknown or connected state still attempts
        // the request.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = httpClient.post(TotpInitResource) {
                // The lanvira-mfa-token header is added only when a token is given; with null, the
                // request carries just the authorization header.
                mfaToken?.let { headers { append("lanvira-mfa-token", it) } }
                ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                setBody(emptyMap<String, String>())
            }

            // Decoding is wrapped in runCatching, so a bad success body becomes GenericError here
            // and never reaches the SerializationException branch below.
            runCatching { response.body<TotpInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (e: ClientRequestException) {
            // Parsing the error body is best-effort: if it fails, errorBody is null and the
            // message falls back to the fixed text, while the status (for example 401) is still
            // reported.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // HttpExceptions gets the same mapping as ClientRequestException; the catch-all
            // Exception branch must stay last or it would take these cases first.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            // Only serialization failures thrown while performing the post land here, since
            // response decoding is already caught above.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Confirms enrollment by posting the user's code in a TotpCodeRequest; no MFA token header is
     * sent, and success yields the updated user response.
     */
    override suspend fun enroll(code: String, authToken: String): ApiResult<LanviraUserResponse> {
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = httpClient.post(TotpEnrollResource) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                setBody(TotpCodeRequest(code))
            }

            runCatching { response.body<LanviraUserResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Removes TOTP and requires the MFA token, which is always sent as a header. The result is
     * built as a value first so that both branches pass through the Unit mapping at the end.
     */
    override suspend fun unenroll(authToken: String, mfaToken: String): ApiResult<Unit> {
        val raw = if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            ApiResult.Error.NoNetworkError
        } else {
            val httpClient = ktorWrapper.ktorProvider.httpClient
            try {
                val response = httpClient.post(TotpUnenrollResource) {
                    headers { append("lanvira-mfa-token", mfaToken) }
                    ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                    setBody(emptyMap<String, String>())
                }

                // The body is read as plain text only to confirm it can be read; its content is
                // dropped when the result is mapped to Unit.
                runCatching { response.body<String>() }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            it,
                            "The was an issue decoding the network response.",
                        )
                    },
                )
            } catch (e: ClientRequestException) {
                val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorBody,
                    e,
                    errorBody?.error ?: "Something went wrong",
                )
            } catch (e: HttpExceptions) {
                val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    e.response.status.value,
                    errorBody,
                    e,
                    errorBody?.error ?: "Something went wrong",
                )
            } catch (e: SerializationException) {
                ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
            } catch (e: Exception) {
                ApiResult.Error.GenericError(e, "Something went wrong")
            }
        }
        // A Success of any text becomes Success(Unit), while every error, including
        // NoNetworkError, is returned unchanged.
        return when (raw) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> raw
        }
    }

    /**
     * Checks a login code: it posts the code with the authorization token and decodes
     * MfaVerifyResponse, using the same error mapping as the other calls.
     */
    override suspend fun verify(code: String, authToken: String): ApiResult<MfaVerifyResponse> {
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = httpClient.post(TotpVerifyResource) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                setBody(TotpCodeRequest(code))
            }

            runCatching { response.body<MfaVerifyResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(
                        it,
                        "The was an issue decoding the network response.",
                    )
                },
            )
        } catch (e: ClientRequestException) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
