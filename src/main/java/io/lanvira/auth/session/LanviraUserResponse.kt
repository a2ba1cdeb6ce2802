package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and linked_accounts have no default, so decoding fails if either is missing.
 */
@Serializable
internal data class LanviraUserResponse(
    val id: String,
    @SerialName("linked_accounts") val linkedAccounts: List<LinkedAccountResponse>,
    // Defaults to an empty list when the field is absent from the response.
    @SerialName("mfa_methods") val mfaMethods: List<MfaMethodResponse> = emptyList(),
)
