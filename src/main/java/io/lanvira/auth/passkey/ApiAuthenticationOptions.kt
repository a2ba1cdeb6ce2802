/*
 * Models passkey authentication options as JSON, mapping snake_case keys onto Kotlin properties.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys take the defaults below; an explicit JSON null still yields null.
 */
@Serializable
internal data class ApiAuthenticationOptions(
    val challenge: String,
    @SerialName("rp_id")
    val rpId: String,
    val timeout: Long? = 60000,
    @SerialName("user_verification")
    val userVerification: String? = "preferred",
    @SerialName("allow_credentials")
    val allowCredentials: List<ApiCredentialDescriptor>? = null
)
