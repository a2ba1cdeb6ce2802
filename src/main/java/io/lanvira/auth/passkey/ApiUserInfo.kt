package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User account as the API sends it; wire keys are snake_case.
 */
@Serializable
internal data class ApiUserInfo(
    val id: String,
    val name: String,
    @SerialName("display_name")
    val displayName: String,
)
