package io.lanvira.auth.mfa

/**
 * Functions for setting the MFA configuration.
 * Used to continue the execution of the operation that required MFA.
 */
interface LanviraMfa {
    /**
     * Sets the MFA configuration.
     */
    fun setConfig(config: MfaConfig?)

    /**
     * Continues the execution of the operation that required MFA.
     */
    fun resumeBlockedActions(mfaError: Throwable? = null)
}
