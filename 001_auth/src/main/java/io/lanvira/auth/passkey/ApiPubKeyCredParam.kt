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
