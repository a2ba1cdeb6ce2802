/*
 * Defines a closed set of MFA method variants; kotlinx.serialization picks the subclass from each
 * variant's SerialName tag when decoding.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MFA method response structure for multi-factor authentication.
 */
@Serializable
sealed interface MfaMethodResponse {
    /**
     * Sms, Totp and Passkey share one shape: a Long read from the verified_at JSON key.
     */
    @Serializable
    @SerialName("sms")
    data class Sms(
        @SerialName("verified_at")
        val verifiedAt: Long,
    ) : MfaMethodResponse

    @Serializable
    @SerialName("totp")
    data class Totp(
        @SerialName("verified_at")
        val verifiedAt: Long,
    ) : MfaMethodResponse

    @Serializable
    @SerialName("passkey")
    data class Passkey(
        @SerialName("verified_at")
        val verifiedAt: Long,
    ) : MfaMethodResponse

    /**
     * Unlike the others, holds a type string and no verification time.
     */
    @Serializable
    @SerialName("unknown")
    data class UnknownMfaMethod(
        val type: String,
    ) : MfaMethodResponse
}
