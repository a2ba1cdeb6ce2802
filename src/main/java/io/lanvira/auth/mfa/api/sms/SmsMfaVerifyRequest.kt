/*
 * Serializable request body that carries the received SMS code for verification.
 */
package io.lanvira.auth.mfa.api.sms

import kotlinx.serialization.Serializable

@Serializable internal data class SmsMfaVerifyRequest(val code: String)
