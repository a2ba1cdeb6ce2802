package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Functions for enrolling SMS.
 */
interface MfaSmsEnrollment {
    /**
     * Sends a code to the phone number to enroll.
     */
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    /**
     * Submits the code to the phone number to enroll.
     */
    suspend fun submit(
        code: String,
        phoneNumber: String,
    ): Result<LanviraUser>
}
