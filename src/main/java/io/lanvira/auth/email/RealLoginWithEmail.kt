/*
 * Handles email one-time-code auth: sending a code, then using it to log in, link, update or
 * unlink an account through the internal auth manager. A successful sendCode remembers the
 * address, so later login or link calls may omit the email.
 */
package io.lanvira.auth.email

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithEmail(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithEmail {

    /**
     * Address of the last successful sendCode; null until one succeeds, replaced by each later
     * success.
     */
    private var emailOtpSentTo: String? = null

    override suspend fun sendCode(email: String): Result<Unit> {
        val apiResult = authRepository.sendOtp(OtpRequestType.Email(email))
        return apiResult.toResult().onSuccess {
            emailOtpSentTo = email
        }.onFailure {
            lanviraLogger.error("Error sending OTP: ${it.message}")
        }
    }

    override suspend fun loginWithCode(code: String, email: String?): Result<LanviraUser> {
        // An explicit email wins over the remembered one; with neither, a failure is returned
        // without calling the manager.
        val emailToUse: String = email ?: emailOtpSentTo
            ?: return Result.failure(AuthenticationException("Email address not specified."))

        return internalAuthManager.login(LoginType.Email(emailToUse, code))
    }

    override suspend fun linkWithCode(code: String, email: String?): Result<LanviraUser> {
        val emailToUse: String = email ?: emailOtpSentTo
            ?: return Result.failure(AuthenticationException("Email address not specified."))

        return internalAuthManager.linkAccount(LinkType.Email(emailToUse, code))
    }

    /**
     * Unlike login and link, the email is required here and the remembered address is ignored.
     */
    override suspend fun updateWithCode(code: String, email: String): Result<Unit> {
        return internalAuthManager.updateAccount(LoginType.Email(email, code))
    }

    override suspend fun unlink(email: String): Result<LanviraUser> {
        // The unlink call runs as a block passed to ensureAuthenticated rather than being called
        // directly.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Email(email))
        }
    }
}
