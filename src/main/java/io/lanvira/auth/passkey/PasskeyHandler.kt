/*
 * Declares suspend calls that pass an options string and return a string Result.
 */
package io.lanvira.auth.passkey

interface PasskeyHandler {
    suspend fun createCredential(registrationOptions: String): Result<String>
    suspend fun getCredential(authenticationOptions: String): Result<String>
}
