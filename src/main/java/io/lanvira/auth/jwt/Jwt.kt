/*
 * Holds a decoded token's header, claims and raw signature, and judges expiry from the exp claim
 * with a one-minute early margin.
 */
package io.lanvira.auth.jwt

import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class Jwt(
    val header: Map<String, JsonPrimitive>,
    val claims: Map<String, JsonPrimitive>,
    val signature: String,
) {
    private val expirationThreshold = 60_000L // 60 seconds == 1 minute

    fun isExpired(): Boolean {
        // A missing or non-numeric exp is treated as expired.
        val expirationClaim = claims["exp"]?.longOrNull ?: return true
        val expirationInSeconds = expirationClaim.toDuration(DurationUnit.SECONDS)
        val jwtExpirationInMilliseconds = expirationInSeconds.inWholeMilliseconds
        val expirationInMilliseconds = jwtExpirationInMilliseconds - expirationThreshold // Include buffer
        val currentTimeMilliseconds = Clock.System.now().toEpochMilliseconds()
        // With exp 1000 s, 1,000,000 ms minus 60,000 gives 940,000, so the token reads as expired
        // once now passes that.
        return expirationInMilliseconds < currentTimeMilliseconds
    }
}
