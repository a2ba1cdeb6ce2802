/*
 * Holds two error code strings, visible only inside this module.
 */
package io.lanvira.auth.mfa

internal val lanviraPromptForMfaErrorCodes =
    listOf(
        "missing_or_invalid_mfa",
        "expired_or_invalid_mfa_token",
    )
