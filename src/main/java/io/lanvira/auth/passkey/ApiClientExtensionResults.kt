/*
 * Carries passkey client extension results as optional strings under snake_case JSON keys.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept JSON that omits any of these keys.
 */
@Serializable
internal data class ApiClientExtensionResults(
    @SerialName("app_id") val appId: String? = null,
    @SerialName("cred_props") val credProps: String? = null,
    @SerialName("hmac_create_secret") val hmacCreateSecret: String? = null,
)
