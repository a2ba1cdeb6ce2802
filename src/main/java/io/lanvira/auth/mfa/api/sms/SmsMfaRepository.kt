package io.lanvira.auth.mfa.api.sms

import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult

/**
 * Repository for SMS MFA.
 *
 * This interface defines the contract for initializing, enrolling, unenrolling and verifying
 * SMS-based MFA codes. It provides an abstraction layer between the MFA system and the underlying
 * implementation details.
 */
internal interface SmsMfaRepository {
    /**
     * Initializes an SMS MFA session.
     *
     * @param phoneNumber Optional phone number to send the code to
     * @param authToken Authentication token for the request
     * @param mfaToken Optional MFA token for transmitting user mfa responses
     * @return Result with success (Unit) or failure (ApiError)
     */
    suspend fun initialize(
        phoneNumber: String?,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<Unit>

    /**
     * Enrolls a user in SMS-based MFA by verifying the provided code.
     *
     * @param phoneNumber Phone number to register
     * @param code SMS verification code
     * @param authToken Authentication token for the request
     * @return Result with updated user information or failure (ApiError)
     */
    suspend fun enroll(
        phoneNumber: String,
        code: String,
        authToken: String,
    ): ApiResult<LanviraUserResponse>

    /**
     * Removes SMS-based MFA from the user's account.
     *
     * @param authToken Authentication token for the request
     * @param mfaToken MFA token for validation
     * @return Result with success Unit or failure (ApiError)
     */
    suspend fun unenroll(
        authToken: String,
        mfaToken: String,
    ): ApiResult<Unit>

    /**
     * Verifies an SMS code.
     *
     * @param code Verification code from SMS
     * @param authToken Authentication token for the request
     * @return Result with verification response or failure (ApiError)
     */
    suspend fun verify(
        code: String,
        authToken: String,
    ): ApiResult<MfaVerifyResponse>
}
