package io.lanvira.auth.mfa

/**
 * Internal interface for managing MFA verification state.
 *
 * MfaManager coordinates MFA verification flows, handling token injection,
 * user prompting via [MfaListener], and suspending operations until MFA
 * completes or times out.
 */
internal interface MfaManager {

    /**
     * Executes an operation with automatic MFA handling.
     *
     * This method:
     * 1. Retrieves the current MFA token
     * 2. Executes the operation with the token
     * 3. If MFA is required (based on result), prompts the user via listener
     * 4. Suspends until MFA verification completes
     * 5. Automatically retries the operation on successful verification
     *
     * Note: This method will only prompt for MFA if an [MfaConfig] has been
     * configured via [setConfig] and the operation result indicates MFA is required.
     *
     * @param operation The operation to execute. Receives the MFA token as parameter.
     * @param isPromptForMfaError Predicate that determines if the result indicates MFA is required.
     * @param mapMfaError Converts the error of a failed, cancelled or timed out MFA verification
     *   into a result.
     * @return The result of the operation (possibly after MFA handling and retry).
     */
    suspend fun <T> withMfaHandling(
        operation: suspend (mfaToken: String?) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T

    /**
     * Resumes all blocked actions after MFA completion or failure.
     *
     * It should be called when the user completes or cancels MFA verification.
     *
     * @param mfaError If null, indicates successful verification.
     *                 If non-null, contains the reason for failure/cancellation.
     */
    fun resumeBlockedActions(mfaError: Throwable?)

    /**
     * Sets the MFA configuration for handling MFA-protected operations.
     *
     * When set, this config enables automatic MFA prompting via the configured
     * [MfaListener]. When null, no automatic MFA handling occurs.
     *
     * @param config The [MfaConfig] to enable MFA handling, or null to disable.
     */
    fun setConfig(config: MfaConfig?)
}
