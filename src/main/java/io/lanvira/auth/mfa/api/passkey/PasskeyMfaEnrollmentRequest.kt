/*
 * Serializable body that carries passkey credential ids for MFA enrollment, plus the
 * remove_for_login flag.
 */
package io.lanvira.auth.mfa.api.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyMfaEnrollmentRequest(
    @SerialName("credential_ids") val credentialIds: List<String>,
    @SerialName("remove_for_login") val removeForLogin: Boolean
)
