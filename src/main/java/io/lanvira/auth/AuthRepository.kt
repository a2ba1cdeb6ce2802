/*
 * Declares the suspend calls for sign-in and account management. Each call wraps its payload in an
 * ApiResult: authenticate and refreshSession yield an AuthSessionResponse, the account calls yield
 * an InternalLanviraUser, and the generate calls fetch SIWE and SIWS messages, OAuth URLs and
 * passkey options.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.network.ApiResult

internal interface AuthRepository {
    suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse>
    /**
     * Needs both tokens and the LoginMethod currently in use, so the caller must keep all three.
     */
    suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod
    ): ApiResult<AuthSessionResponse>
    suspend fun refreshUser(authToken: String): ApiResult<InternalLanviraUser>
    suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit>
    suspend fun link(linkType: LinkType, authToken: String): ApiResult<InternalLanviraUser>
    suspend fun update(accountType: UpdateAccountType, authToken: String): ApiResult<InternalLanviraUser>
    /**
     * mfaToken defaults to null, so callers without one can omit it.
     */
    suspend fun unlink(
        accountType: UnlinkAccountType,
        authToken: String,
        mfaToken: String? = null
    ): ApiResult<InternalLanviraUser>
    suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage>
    suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage>
    /**
     * authToken defaults to null, so an OAuth URL can be requested with or without one.
     */
    suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String? = null
    ): ApiResult<OAuthInitResponse>
    suspend fun generatePasskeySignupOptions(relyingParty: String): ApiResult<RegistrationOptions>
    suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions>
    /**
     * Unlike the signup and authentication options, link options also require an authToken.
     */
    suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String
    ): ApiResult<RegistrationOptions>
    /**
     * Here mfaToken is nullable but has no default, so every caller must pass it, even as null.
     */
    suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?
    ): ApiResult<InternalLanviraUser>
}
