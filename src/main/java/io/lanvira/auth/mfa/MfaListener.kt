package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Implement this interface to handle MFA when sensitive operations are used by the user.
 * When MFA is required, the Lanvira SDK will call [onMfaRequired] with the current user.
 */
interface MfaListener {
    /**
     * Called when MFA is required during sensitive operations.
     */
    fun onMfaRequired(user: LanviraUser)
}
