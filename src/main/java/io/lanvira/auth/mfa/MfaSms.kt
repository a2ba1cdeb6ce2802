package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Functions for verifying and enrolling SMS.
 */
interface MfaSms {
    /**
     * Functions for enrolling SMS.
     */
    val enroll: MfaSmsEnrollment

    /**
     * Functions for verifying SMS.
     */
    val verify: MfaSmsVerification

    /**
     * Unenrolls SMS.
     */
    suspend fun unenroll(): Result<LanviraUser>
}
