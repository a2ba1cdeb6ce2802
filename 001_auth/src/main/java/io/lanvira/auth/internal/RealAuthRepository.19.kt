package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * Both passkey variants map to the same Passkey method. The exhaustive when means a new LoginType
 * will not compile until it is mapped here.
 */
internal fun LoginType.toLoginMethod(): LoginMethod =
    when (this) {
        is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
        is LoginType.Sms -> LoginMethod.Sms
        is LoginType.Email -> LoginMethod.Email
        is LoginType.Siwe -> LoginMethod.Siwe
        is LoginType.Siws -> LoginMethod.Siws
        is LoginType.OAuth -> LoginMethod.Oauth
        is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
        is LoginType.PasskeyRegistration -> LoginMethod.Passkey
    }

/**
 * Email always maps to "passwordless" and phone to "passwordless_sms", here and in the update,
 * unlink, OTP and link mappings. Both passkey variants share "passkeys".
 */
private fun LoginType.apiPath(): String =
    when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.Siws -> "siws"
        is LoginType.OAuth -> "oauth"
        is LoginType.PasskeyAuthentication -> "passkeys"
        is LoginType.PasskeyRegistration -> "passkeys"
    }

/**
 * Maps account-update types to API endpoint paths.
 */
private fun UpdateAccountType.apiPath(): String =
    when (this) {
        is UpdateAccountType.Email -> "passwordless"
        is UpdateAccountType.Sms -> "passwordless_sms"
    }

private fun UnlinkAccountType.apiPath(): String =
    when (this) {
        is UnlinkAccountType.Email -> "passwordless"
        is UnlinkAccountType.Sms -> "passwordless_sms"
        is UnlinkAccountType.Siwe -> "siwe"
        is UnlinkAccountType.Siws -> "siws"
        is UnlinkAccountType.OAuth -> "oauth"
    }

/**
 * Key names and casing differ per endpoint: camelCase for SMS and email, snake_case for OAuth.
 * They must match the server's field names exactly. Passkey login sends an empty body.
 */
private fun LoginType.requestBody(): Map<String, String> =
    when (this) {
        is LoginType.CustomAccessToken -> mapOf("token" to token)
        is LoginType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LoginType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LoginType.Siwe -> params.toRequestBody()
        is LoginType.Siws -> params.toSiwsRequestBody()
        is LoginType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
        )

        is LoginType.PasskeyAuthentication,
        is LoginType.PasskeyRegistration,
        -> emptyMap()
    }

/**
 * Converts account-update types to API request body.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UpdateAccountType.Email ->
            mapOf("oldAddress" to oldEmail, "newAddress" to newEmail, "code" to code)
        is UpdateAccountType.Sms ->
            mapOf("old_phone_number" to oldPhoneNumber, "new_phone_number" to newPhoneNumber, "code" to code)
    }

/**
 * OAuth unlink identifies the account by its subject together with the provider's wire name.
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UnlinkAccountType.Email -> mapOf("address" to email)
        is UnlinkAccountType.Sms -> mapOf("phoneNumber" to phoneNumber)
        is UnlinkAccountType.Siwe -> mapOf("address" to address)
        is UnlinkAccountType.Siws -> mapOf("address" to address)
        is UnlinkAccountType.OAuth -> mapOf(
            "subject" to subject,
            "provider" to oAuthProvider.toRequestBody(),
        )
    }

private fun OtpRequestType.apiPath(): String =
    when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }

private fun OtpRequestType.requestBody(): Map<String, String> =
    when (this) {
        is OtpRequestType.Email -> mapOf("email" to value)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to value)
    }

/**
 * Null optional fields are left out of the body entirely rather than sent as empty values.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> =
    buildMap {
        put("message", message)
        put("signature", signature)
        put("chainId", chainId)
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * This body is the same as the SIWE body except that it has no chainId.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> =
    buildMap {
        put("message", message)
        put("signature", signature)
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Adding a provider requires a wire name here, because the when must stay exhaustive.
 */
private fun OAuthProvider.toRequestBody(): String =
    when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
    }

/**
 * The receiver string is sent as the relying party.
 */
internal fun String.toPasskeyInitRequestBody(): Map<String, String> = mapOf("relying_party" to this)

private fun LinkType.apiPath(): String =
    when (this) {
        is LinkType.Sms -> "passwordless_sms"
        is LinkType.Email -> "passwordless"
        is LinkType.Siwe -> "siwe"
        is LinkType.Siws -> "siws"
        is LinkType.Passkey -> "passkeys"
        is LinkType.OAuth -> "oauth"
    }

/**
 * Link bodies reuse the login keys for the same method. Passkey linking sends an empty body.
 */
private fun LinkType.requestBody(): Map<String, String> =
    when (this) {
        is LinkType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LinkType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LinkType.Siwe -> params.toRequestBody()
        is LinkType.Siws -> params.toSiwsRequestBody()
        is LinkType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
        )

        is LinkType.Passkey -> emptyMap()
    }
