/*
 * Turns each login variant and OTP request variant into what an auth request needs: a login method
 * value, a path segment and a string map for the body. Every when is used as an expression with no
 * else branch, so adding a variant to any of these types stops compilation until each mapping
 * handles it.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.wallet.WalletClientType

private fun LoginType.toLoginMethod(): LoginMethod {
    return when (this) {
        is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
        is LoginType.Sms -> LoginMethod.Sms
        is LoginType.Email -> LoginMethod.Email
        is LoginType.Siwe -> LoginMethod.Siwe
        is LoginType.OAuth -> LoginMethod.Oauth
    }
}
private fun LoginType.apiPath(): String {
    return when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.OAuth -> "oauth"
    }
}
/**
 * Sms and Email send the entered code next to the phone number or address, while Siwe builds its
 * own map.
 */
private fun LoginType.requestBody(): Map<String, String> {
    return when (this) {
        is LoginType.CustomAccessToken -> mapOf("token" to this.token)
        is LoginType.Sms -> mapOf("phoneNumber" to this.phoneNumber, "code" to this.code)
        is LoginType.Email -> mapOf("email" to this.emailAddress, "code" to this.code)
        is LoginType.Siwe -> this.params.toRequestBody()
        is LoginType.OAuth -> mapOf(
            "authorization_code" to this.authorizationCode,
            "code_verifier" to this.codeVerifier,
            "state_code" to this.stateCode
        )
    }
}
/**
 * These segments match the login paths for the same channel, so an email OTP is sent under
 * passwordless and verified under passwordless.
 */
private fun OtpRequestType.apiPath(): String {
    return when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }
}
private fun OtpRequestType.requestBody(): Map<String, String> {
    return when (this) {
        is OtpRequestType.Email -> mapOf("email" to this.value)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to this.value)
    }
}

/**
 * Optional fields are added only when non-null, so an absent value leaves out its key instead of
 * sending a null string.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> {
    val body = mutableMapOf(
        "message" to message,
        "signature" to signature,
        "chainId" to chainId
    )

    walletClientType?.let { body["walletClientType"] = it.toString() }
    connectorType?.let { body["connectorType"] = it }

    return body
}
/**
 * Gives each provider a lowercase name string.
 */
private fun OAuthProvider.toRequestBody(): String {
    return when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
    }
}
