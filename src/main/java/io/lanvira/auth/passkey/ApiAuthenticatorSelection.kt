package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Authenticator requirements as the API sends them; wire keys are snake_case.
 */
@Serializable
internal data class ApiAuthenticatorSelection(
    @SerialName("authenticator_attachment")
    val authenticatorAttachment: String? = null,
    @SerialName("require_resident_key")
    val requireResidentKey: Boolean? = null,
    @SerialName("resident_key")
    val residentKey: String? = null,
    @SerialName("user_verification")
    val userVerification: String? = null,
)
