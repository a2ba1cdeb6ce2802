package io.lanvira.auth.mfa.api.passkey

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.network.ApiResult

/**
 * Repository for passkey-based MFA API operations.
 */
internal interface PasskeyMfaRepository {
    /**
     * Initialize a passkey authentication challenge for MFA.
     */
    suspend fun initialize(
        relyingParty: String,
        authToken: String,
    ): ApiResult<AuthenticationOptions>

    /**
     * Enroll passkeys for MFA.
     */
    suspend fun enroll(
        credentialIds: List<String>,
        removeForLogin: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<Unit>

    /**
     * Verify a passkey assertion to satisfy the MFA challenge.
     */
    suspend fun verify(
        credential: PasskeyAuthenticationResponse,
        relyingParty: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse>
}
