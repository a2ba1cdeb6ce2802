/*
 * Declares the conversions from JSON text into session, refreshed-user and raw user response
 * models.
 */
package io.lanvira.auth.session

internal interface AuthSessionResponseDeserializer {
    fun deserialize(jsonResponse: String): RawAuthSessionResponse
    fun deserializeUser(jsonResponse: String): RefreshUserResponse
    fun deserializeRawUser(jsonResponse: String): LanviraUserResponse
}
