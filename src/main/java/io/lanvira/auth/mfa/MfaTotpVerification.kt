package io.lanvira.auth.mfa

/**
 * Functions for verifying TOTP.
 */
interface MfaTotpVerification {
    /**
     * Submits the code to verify if the user is the owner of the TOTP code.
     */
    suspend fun submit(code: String): Result<Unit>
}
