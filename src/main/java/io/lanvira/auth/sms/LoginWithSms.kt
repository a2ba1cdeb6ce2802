package io.lanvira.auth.sms

import io.lanvira.auth.LanviraUser

/**
 * Interface for SMS-based (phone) authentication.
 */
interface LoginWithSms {
    /**
     * Send a one-time code to the specified phone number.
     *
     * @param phoneNumber The phone number to send the code to
     * @return Result indicating success or failure
     */
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    /**
     * Log in with a one-time code sent via SMS.
     *
     * @param code The one-time code received via SMS
     * @param phoneNumber Optional phone number
     * @return Result containing the authenticated LanviraUser
     */
    suspend fun loginWithCode(code: String, phoneNumber: String? = null): Result<LanviraUser>

    /**
     * Link a phone number to an existing account.
     *
     * @param code The one-time code received via SMS
     * @param phoneNumber The phone number to link
     * @return Result containing the updated LanviraUser
     */
    suspend fun linkWithCode(code: String, phoneNumber: String): Result<LanviraUser>

    /**
     * Update a phone number credential with a one-time code.
     *
     * @param code The one-time code received via SMS
     * @param phoneNumber The new phone number
     * @return Result indicating success or failure
     */
    suspend fun updateWithCode(code: String, phoneNumber: String): Result<Unit>

    /**
     * Unlink a phone number from the current account.
     */
    suspend fun unlink(phoneNumber: String): Result<LanviraUser>
}
