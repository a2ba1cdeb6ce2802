/*
 * Serializable data class holding one url string, encoded and decoded through
 * kotlinx.serialization.
 */
package io.lanvira.auth.oAuth

import kotlinx.serialization.Serializable

@Serializable
internal data class OAuthInitResponse(
    val url: String
)
