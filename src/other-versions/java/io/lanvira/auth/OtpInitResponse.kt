package io.lanvira.auth

import kotlinx.serialization.Serializable

/**
 * OTP initiation response
 */
@Serializable
private data class OtpInitResponse(val success: Boolean)
