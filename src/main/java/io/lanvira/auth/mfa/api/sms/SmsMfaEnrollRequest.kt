/*
 * Serializable SMS MFA enrollment body pairing a code with a phone number.
 */
package io.lanvira.auth.mfa.api.sms

import kotlinx.serialization.Serializable

@Serializable
internal data class SmsMfaEnrollRequest(
    val code: String,
    val phoneNumber: String,
)
