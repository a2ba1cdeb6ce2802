/*
 * Serializable body with one nullable field, written under the name relying_party.
 */
package io.lanvira.auth.mfa.api.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyMfaInitRequest(
    @SerialName("relying_party") val relyingParty: String?
)
