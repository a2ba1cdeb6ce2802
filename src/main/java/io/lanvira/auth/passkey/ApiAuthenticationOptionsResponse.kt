/*
 * Wraps the authentication options under the JSON key "options", so decoding needs that envelope.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ApiAuthenticationOptionsResponse(
    @SerialName("options")
    val options: ApiAuthenticationOptions
)
