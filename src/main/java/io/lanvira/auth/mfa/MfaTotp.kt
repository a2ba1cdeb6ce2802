package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Functions for verifying and enrolling TOTP.
 */
interface MfaTotp {
    /**
     * Functions for enrolling TOTP.
     */
    val enroll: MfaTotpEnrollment

    /**
     * Functions for verifying TOTP.
     */
    val verify: MfaTotpVerification

    /**
     * Unenrolls TOTP.
     */
    suspend fun unenroll(): Result<LanviraUser>
}
