package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Functions for verifying and enrolling passkeys.
 */
interface MfaPasskeys {
    /**
     * Functions for enrolling passkeys.
     */
    val enroll: MfaPasskeysEnrollment

    /**
     * Functions for verifying the user is the owner of the passkeys.
     */
    val verify: MfaPasskeysVerification

    /**
     * Unenrolls the user from passkeys.
     */
    suspend fun unenroll(removeForLogin: Boolean = true): Result<LanviraUser>
}
