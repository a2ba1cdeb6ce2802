/*
 * Defines the closed set of sign-in variants, each an immutable data class holding the credentials
 * one method needs, so code that matches on it with `when` must handle every variant.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

internal sealed interface LoginType {
    data class CustomAccessToken(val token: String) : LoginType
    data class Sms(val phoneNumber: String, val code: String) : LoginType
    data class Email(val emailAddress: String, val code: String) : LoginType
    data class Siwe(val params: SiweLoginParams) : LoginType
    data class Siws(val params: SiwsLoginParams) : LoginType
    /**
     * Holds the authorization code returned by the provider together with the verifier and state
     * strings that pair with it.
     */
    data class OAuth(
        val provider: OAuthProvider,
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String
    ) : LoginType

    data class PasskeyRegistration(
        val credential: PasskeyRegistrationResponse,
        val relyingParty: String
    ) : LoginType

    /**
     * Unlike registration, authentication also carries a challenge string alongside the credential
     * and relying party.
     */
    data class PasskeyAuthentication(
        val credential: PasskeyAuthenticationResponse,
        val challenge: String,
        val relyingParty: String
    ) : LoginType
}
