package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse:
        MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {
    /**
     * Turns a raw authenticate API result into an internal auth session, deserializing the
     * JSON and then mapping it, passing errors through unchanged.
     */
    private fun convertAuthResponseToInternalSession(
        authResponse: ApiResult<String>,
        loginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        // Two stages: the inner when turns the JSON string into a RawAuthSessionResponse, and the
        // outer maps that to an AuthSessionResponse. Any Error, whether from the API call or from
        // deserializing, skips mapping and is returned unchanged.
        return when (val deserializedResponse =
            when (authResponse) {
                is ApiResult.Success -> {
                    val jsonResponse = authResponse.value
                    // Logged before parsing so the body is recorded even when deserialization
                    // fails.
                    lanviraLogger.internal("Authenticate API raw JSON response:\n$jsonResponse")
                    // A null from the deserializer becomes a SerializationError instead of an
                    // exception, so callers only ever receive an ApiResult.
                    authSessionResponseDeserializer.deserialize(jsonResponse)?.let {
                        ApiResult.Success(it)
                    }
                        ?: run {
                            val message =
                                "Failed to map ${String::class.simpleName} to ${RawAuthSessionResponse::class.simpleName}"
                            ApiResult.Error.SerializationError(
                                throwable = Throwable(message),
                                errorMessage = message,
                            )
                        }
                }
                is ApiResult.Error -> authResponse
            }) {
            is ApiResult.Success -> {
                val rawResponse = deserializedResponse.value
                lanviraLogger.internal("Authenticate API response: $rawResponse")
                // A null from the mapper is also reported as a SerializationError, whose message
                // names both types involved.
                mapRawAuthSessionResponseToAuthSessionResponse(rawResponse, loginMethod)?.let {
                    ApiResult.Success(it)
                }
                    ?: run {
                        val message =
                            "Failed to map ${RawAuthSessionResponse::class.simpleName} to ${AuthSessionResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(
                            throwable = Throwable(message),
                            errorMessage = message,
                        )
                    }
            }
            is ApiResult.Error -> deserializedResponse
        }
    }
}
