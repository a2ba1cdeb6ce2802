package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Functions for enrolling TOTP.
 */
interface MfaTotpEnrollment {
    /**
     * Generates a secret to initiate TOTP enrollment.
     */
    suspend fun generateSecret(): Result<TotpSecret>

    /**
     * Submits the code to verify if the user is the owner of the TOTP code.
     */
    suspend fun submit(code: String): Result<LanviraUser>
}
