package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Functions for enrolling passkeys.
 */
interface MfaPasskeysEnrollment {
    /**
     * Submits the passkeys to enroll.
     * @param credentialIds The credential IDs of the passkeys to enroll.
     * @return The current user with the passkeys linked.
     */
    suspend fun submit(credentialIds: List<String>): Result<LanviraUser>
}
