package io.lanvira.auth.mfa

/**
 * Functions for verifying SMS.
 */
interface MfaSmsVerification {
    /**
     * Sends a code to the phone number of the user.
     */
    suspend fun sendCode(): Result<Unit>

    /**
     * Submits the code to verify if the user is the owner of the SMS.
     */
    suspend fun submit(code: String): Result<Unit>
}
