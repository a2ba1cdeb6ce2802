package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * The user account a new passkey is created for.
 */
@Serializable
data class UserInfo(
    val id: String,
    val name: String,
    val displayName: String,
)
