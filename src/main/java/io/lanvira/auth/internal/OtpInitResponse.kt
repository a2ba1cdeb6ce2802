/*
 * Serializable data class holding one Boolean, encoded under the property name success.
 */
package io.lanvira.auth.internal

import kotlinx.serialization.Serializable

@Serializable internal data class OtpInitResponse(val success: Boolean)
