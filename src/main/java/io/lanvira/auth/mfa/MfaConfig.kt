package io.lanvira.auth.mfa

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Configuration for MFA.
 */
data class MfaConfig(
    /**
     * The listener that will be called when MFA is required during sensitive operations.
     */
    val listener: MfaListener,
    /**
     * The time window to wait for the user to complete the MFA challenge.
     */
    val timeout: Duration = 5.minutes,
)
