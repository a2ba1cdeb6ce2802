package io.lanvira.auth.mfa

/**
 * Result-specific convenience methods for [MfaManager].
 */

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
 * configured via [MfaManager.setConfig] and the operation result indicates MFA is required.
 *
 * @param operation The operation to execute. Receives the MFA token as parameter.
 * @return The result of the operation (possibly after MFA handling and retry).
 */
internal suspend fun <T> MfaManager.withMfaHandling(
operation: suspend (String?) -> Result<T>,
): Result<T> {
    // A failed, cancelled or timed out verification becomes a failed Result carrying that error,
    // so callers treat it like any other failure of the operation.
    return withMfaHandling(
        operation = operation,
        isPromptForMfaError = { mfaResult ->
            mfaResult.isPromptForMfaError()
        },
        mapMfaError = { e ->
            Result.failure(e)
        },
    )
}
