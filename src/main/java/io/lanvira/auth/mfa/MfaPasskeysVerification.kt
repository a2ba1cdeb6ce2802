package io.lanvira.auth.mfa

/**
 * Functions for verifying passkeys.
 */
interface MfaPasskeysVerification {
    /**
     * Verifies passkeys by authenticating with a specified relying party.
     * @param relyingParty The domain authority of the relying party.
     * @return A [Result] indicating success or failure of the verification attempt.
     */
    suspend fun submit(relyingParty: String): Result<Unit>
}
