package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the MFA clear request; [userId] must be the authenticated user's id.
 */
@Serializable
internal data class ClearMfaRequestData(
    @SerialName("user_id") val userId: String,
)
