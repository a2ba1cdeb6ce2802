package io.lanvira.wallet.webview

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empty body; answers the user's authorization private key.
 */
@Serializable
@Resource("embedded_wallets/authorization_key")
internal data object AuthorizationKeyResource

/**
 * @property privateKey Standard padded base64 of the PKCS#8 DER of the P-256 private key.
 */
@Serializable
internal data class AuthorizationKeyResponse(
    @SerialName("private_key") val privateKey: String,
)

/**
 * Body: [ClearMfaRequestData].
 */
@Serializable
@Resource("embedded_wallets/mfa/clear")
internal data object ClearMfaResource

@Serializable
internal data class ClearMfaResponse(
    @SerialName("success") val success: Boolean,
)
