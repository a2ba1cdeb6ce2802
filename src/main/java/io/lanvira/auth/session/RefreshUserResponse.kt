/*
 * Serializable refresh payload: a user plus a nullable identity token read from the JSON key
 * identity_token.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshUserResponse(
    val user: LanviraUserResponse,
    @SerialName("identity_token")
    val identityToken: String?,
)
