package io.lanvira.auth.mfa.api.totp

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult

/**
 * Repository contract for TOTP-specific MFA operations: init, enroll, unenroll, and verify.
 */
internal interface TotpMfaRepository {

    /**
     * Initialize TOTP enrollment. Returns the secret and auth URL.
     *
     * [mfaToken] is optional and defaults to `null`.
     */
    suspend fun initialize(authToken: String, mfaToken: String? = null): ApiResult<TotpInitResponse>

    /** Submit a TOTP code to complete enrollment. Returns the user response. */
    suspend fun enroll(code: String, authToken: String): ApiResult<LanviraUserResponse>

    /** Remove a TOTP enrollment. */
    suspend fun unenroll(authToken: String, mfaToken: String): ApiResult<Unit>

    /** Verify a TOTP code. */
    suspend fun verify(code: String, authToken: String): ApiResult<MfaVerifyResponse>
}
