package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Public key algorithm preference.
 *
 * @property type Credential type
 * @property alg COSE algorithm identifier
 */
@Serializable
data class ApiPubKeyCredParam(
    val type: String,
    val alg: Int,
)

/** The native options use the same JSON for a public key algorithm preference. */
typealias PubKeyCredParam = ApiPubKeyCredParam
