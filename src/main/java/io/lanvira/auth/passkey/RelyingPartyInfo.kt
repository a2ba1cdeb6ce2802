package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * The relying party the passkey is bound to.
 */
@Serializable
data class RelyingPartyInfo(
    val id: String,
    val name: String,
)
