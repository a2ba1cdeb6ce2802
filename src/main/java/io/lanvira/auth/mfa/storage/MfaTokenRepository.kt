/*
 * Contract for storing, reading and removing a single MFA token.
 */
package io.lanvira.auth.mfa.storage

internal interface MfaTokenRepository {
    suspend fun saveMfaToken(mfaToken: String)

    suspend fun retrieveMfaToken(): String?

    suspend fun deleteMfaToken()
}
