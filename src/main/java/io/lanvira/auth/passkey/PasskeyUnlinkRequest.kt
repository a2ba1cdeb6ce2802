package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for unlinking a passkey. */
@Serializable
data class PasskeyUnlinkRequest(
    @SerialName("credential_id")
    val credentialId: String,
    @SerialName("remove_as_mfa")
    val removeAsMfa: Boolean,
)
