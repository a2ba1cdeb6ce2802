package io.lanvira.auth.mfa

import io.lanvira.network.LanviraApiException

/**
 * Determines if the Result contains an error that should prompt for MFA verification.
 *
 * This utility function checks for:
 * - MfaRequiredOrInvalidException (local MFA event)
 * - LanviraApiException with MFA-related error codes
 */
fun <T> Result<T>.isPromptForMfaError(): Boolean {
    // A successful Result never prompts for MFA.
    val exception = exceptionOrNull() ?: return false
    return when {
        exception is MfaRequiredOrInvalidException -> true
        exception is LanviraApiException -> {
            // Only API errors whose response code is in lanviraPromptForMfaErrorCodes prompt; any
            // other API failure is returned unchanged.
            exception.responseBody?.code in lanviraPromptForMfaErrorCodes
        }
        else -> false
    }
}
