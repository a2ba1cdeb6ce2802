/*
 * Serializable request body for starting SMS MFA, with an optional phone number.
 */
package io.lanvira.auth.mfa.api.sms

import kotlinx.serialization.Serializable

@Serializable internal data class SmsMfaInitRequest(val action: String, val phoneNumber: String?)
