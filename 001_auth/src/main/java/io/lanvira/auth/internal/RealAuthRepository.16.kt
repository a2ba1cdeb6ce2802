package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    override suspend fun generatePasskeySignupOptions(
        relyingParty: String,
    ): ApiResult<RegistrationOptions> {
        val initRequestBody: Map<String, String> = toPasskeyInitRequestBody(relyingParty)
        // AuthType.None sends this request with no auth credentials attached.
        val rawResult: ApiResult<ApiRegistrationOptionsResponse> =
            ktorWrapper.postResult(
                resource = PasskeyRegisterInitResource,
                body = initRequestBody,
                authType = AuthType.None,
            )

        // Transform raw response type to internal domain type
        return when (rawResult) {
            is ApiResult.Success -> {
                val transformedValue: RegistrationOptions? = rawResult.value.options.toNative()

                // A null from toNative turns a successful response into a SerializationError, so
                // callers see Success only when mapping produced options.
                if (transformedValue == null) {
                    // The same text serves as the throwable's message and the error message.
                    val errorMessage = "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                    ApiResult.Error.SerializationError(
                        Throwable(errorMessage),
                        errorMessage,
                    )
                } else {
                    ApiResult.Success(value = transformedValue)
                }
            }
            is ApiResult.Error -> {
                // Errors pass through unchanged; only the success branch is remapped.
                rawResult
            }
        }
    }
}
