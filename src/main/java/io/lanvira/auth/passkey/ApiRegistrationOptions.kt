/*
 * Holds passkey registration options read from or written to JSON by kotlinx.serialization, with
 * the snake_case keys mapped onto camelCase properties.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When a key is missing, decoding takes the default: 60000 for timeout and null for the other
 * optional fields; extensions stay as raw JSON.
 */
@Serializable
internal data class ApiRegistrationOptions(
    val challenge: String,
    val rp: ApiRelyingPartyInfo,
    val user: ApiUserInfo,
    @SerialName("pub_key_cred_params")
    val pubKeyCredParams: List<ApiPubKeyCredParam>,
    val timeout: Long? = 60000L,
    @SerialName("authenticator_selection")
    val authenticatorSelection: ApiAuthenticatorSelection? = null,
    @SerialName("exclude_credentials")
    val excludeCredentials: List<ApiCredentialDescriptor>? = null,
    val attestation: String? = null,
    val extensions: Map<String, JsonElement>? = null,
)
