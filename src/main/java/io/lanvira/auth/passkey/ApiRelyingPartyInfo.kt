package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Relying party as the API sends it.
 */
@Serializable
internal data class ApiRelyingPartyInfo(
    val id: String,
    val name: String,
)
