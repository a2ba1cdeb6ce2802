package io.lanvira.auth.mfa.api.sms

import io.ktor.client.request.headers
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.map
import me.tatarka.inject.annotations.Inject

/**
 * Every call posts with the caller's auth token as Authorization.
 */
@Inject
internal class RealSmsMfaRepository(
    private val ktorWrapper: KtorWrapper,
) : SmsMfaRepository {
    override suspend fun initialize(
        phoneNumber: String?,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<Unit> {
        // The response is read as a String only so it can be dropped below. The lanvira-mfa-token
        // header is appended only when mfaToken is non-null; otherwise the request goes out
        // without it.
        val result: ApiResult<String> = ktorWrapper.postResult(
            resource = SmsMfaInitResource,
            // A phone number is only passed when enrolling; otherwise the code is sent to verify
            body = SmsMfaInitRequest(
                action = if (phoneNumber != null) "enroll" else "verify",
                phoneNumber = phoneNumber,
            ),
            authType = AuthType.Authorization(authToken),
        ) { mfaToken?.let { headers { append("lanvira-mfa-token", it) } } }
        return result.map { Unit }
    }

    override suspend fun enroll(
        phoneNumber: String,
        code: String,
        authToken: String,
    ): ApiResult<LanviraUserResponse> = ktorWrapper.postResult(
        resource = SmsMfaEnrollResource,
        body = SmsMfaEnrollRequest(
            code = code,
            phoneNumber = phoneNumber,
        ),
        authType = AuthType.Authorization(authToken),
    )

    override suspend fun unenroll(
        authToken: String,
        mfaToken: String,
    ): ApiResult<Unit> {
        // Unlike initialize, unenroll always sends the lanvira-mfa-token header, because mfaToken is
        // non-null here. The body is an empty map.
        val result: ApiResult<String> = ktorWrapper.postResult(
            resource = SmsMfaUnenrollResource,
            body = emptyMap<String, String>(),
            authType = AuthType.Authorization(authToken),
        ) { headers { append("lanvira-mfa-token", mfaToken) } }
        return result.map { Unit }
    }

    override suspend fun verify(
        code: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse> = ktorWrapper.postResult(
        resource = SmsMfaVerifyResource,
        body = SmsMfaVerifyRequest(code),
        authType = AuthType.Authorization(authToken),
    )
}
