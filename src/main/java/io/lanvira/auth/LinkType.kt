/*
 * Lists the credential kinds that AuthRepository.link accepts, with one data class per kind
 * holding that kind's inputs; being sealed, a when over LinkType can cover all six without an
 * else.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

sealed interface LinkType {
    data class OAuth(
        val provider: OAuthProvider,
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String
    ) : LinkType
    data class Sms(val phoneNumber: String, val code: String) : LinkType
    data class Email(val emailAddress: String, val code: String) : LinkType
    data class Siwe(val params: SiweLoginParams) : LinkType
    data class Siws(val params: SiwsLoginParams) : LinkType
    /**
     * Unlike Siwe and Siws, Passkey carries relyingParty beside its credential.
     */
    data class Passkey(val credential: PasskeyRegistrationResponse, val relyingParty: String) : LinkType
}
