/*
 * Describes the JSON body of an auth session reply and maps snake_case keys to Kotlin property
 * names. Only the identity token may be null.
 */
package io.lanvira.auth.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The session update action stays a raw string here, and the mapper later converts it.
 */
@Serializable
internal data class AuthSessionResponse(
    val user: LanviraUserResponse,
    val token: String,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("session_update_action")
    val sessionUpdateAction: String,
    @SerialName("identity_token")
    val identityToken: String?,
)
