package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The response body nests the registration options under a single "options" key.
 */
@Serializable
internal data class ApiRegistrationOptionsResponse(
    @SerialName("options")
    val options: ApiRegistrationOptions
)
