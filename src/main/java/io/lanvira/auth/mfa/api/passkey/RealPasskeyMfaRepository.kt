/*
 * Calls the passkey MFA backend through KtorWrapper: each method posts one request, authorized
 * with the caller's auth token, and returns an ApiResult. initialize turns the server's
 * authentication options into the native AuthenticationOptions. enroll drops the response body and
 * may add an MFA token header. verify sends the credential in API format and returns the server's
 * response as it comes. Errors from the wrapper are passed through unchanged.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.client.request.headers
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

/**
 * Built by the injection framework with one KtorWrapper as its only state.
 */
@Inject
internal class RealPasskeyMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : PasskeyMfaRepository {

    override suspend fun initialize(
        relyingParty: String,
        authToken: String,
    ): ApiResult<AuthenticationOptions> {
        val result: ApiResult<ApiAuthenticationOptionsResponse> = ktorWrapper.postResult(
            PasskeyMfaInitResource,
            PasskeyMfaInitRequest(
                relyingParty = relyingParty,
            ),
            AuthType.Authorization(authToken),
        )

        return when (result) {
            is ApiResult.Success -> {
                val transformResult = result.value.options.toNative()

                // A null from toNative means the options could not be mapped, so a successful HTTP
                // call still ends as an error.
                transformResult?.let {
                    ApiResult.Success(it)
                } ?: run {
                    // The same text naming both types is used for the Throwable and for the error
                    // message.
                    val message: String =
                        "Failed to map ${ApiAuthenticationOptionsResponse::class.simpleName} to ${AuthenticationOptions::class.simpleName}"
                    ApiResult.Error.SerializationError(Throwable(message), message)
                }
            }

            is ApiResult.Error -> result
        }
    }

    override suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<Unit> {
        // The String response body is discarded; any success becomes Success(Unit).
        val result: ApiResult<String> = ktorWrapper.postResult(
            PasskeyMfaEnrollmentResource,
            PasskeyMfaEnrollmentRequest(
                credentialIds = credentialIds,
                removeForLogin = removeForLogin,
            ),
            AuthType.Authorization(authToken),
        ) {
            // The lanvira-mfa-token header is sent only when mfaToken is non-null; a null token
            // sends the request without it.
            mfaToken?.let {
                headers {
                    append("lanvira-mfa-token", it)
                }
            }
        }

        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
        }
    }

    /**
     * The wrapper's result already has the MfaVerifyResponse type, so it is returned with no
     * mapping step.
     */
    override suspend fun verify(
        credential: PasskeyAuthenticationResponse,
        relyingParty: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse> = ktorWrapper.postResult(
        PasskeyMfaVerifyResource,
        PasskeyMfaVerifyRequest(
            authenticatorResponse = credential.toApiFormat(),
            relyingParty = relyingParty,
        ),
        AuthType.Authorization(authToken),
    )
}
