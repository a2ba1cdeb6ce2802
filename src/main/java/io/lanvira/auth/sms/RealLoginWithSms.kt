/*
 * Handles phone-number authentication by SMS. It sends one-time codes through the auth repository
 * and turns a code plus a phone number into login, link, update or unlink requests for the
 * internal auth manager. The only state shared between calls is the number stored by a successful
 * sendCode, which lets loginWithCode leave its number out. Link, update and unlink always take the
 * number explicitly.
 */
package io.lanvira.auth.sms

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
internal class RealLoginWithSms(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSms {
    // Use for login calls when phone number not provided. When sending a code, this stores the phoneNumber,
    // and loginWithCode can be called without specifying the phoneNumber.
    private var phoneNumberOtpSentTo: String? = null

    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        val result =
            authRepository
                .sendOtp(OtpRequestType.Phone(phoneNumber))
                .toResult()
        // Only a successful send replaces the stored number, so a failed send leaves any earlier
        // number in place.
        if (result.isSuccess) {
            phoneNumberOtpSentTo = phoneNumber
        }
        // A failure is logged by its message only, and the same Result is still returned to the
        // caller.
        result.exceptionOrNull()?.let {
            lanviraLogger.error("Error sending OTP: ${it.message}")
        }
        return result
    }

    override suspend fun loginWithCode(
        code: String,
        phoneNumber: String?,
    ): Result<LanviraUser> {
        // An explicit number takes priority, then the stored one. If neither exists, the call
        // fails before the manager is reached. For example, after sendCode("A"),
        // loginWithCode(code, null) logs in with "A".
        val sentToPhoneNumber =
            phoneNumber
                ?: phoneNumberOtpSentTo
                ?: return Result.failure(AuthenticationException("Phone number not specified."))
        return internalAuthManager.login(
            LoginType.Sms(
                phoneNumber = sentToPhoneNumber,
                code = code,
            ),
        )
    }

    override suspend fun linkWithCode(
        code: String,
        phoneNumber: String,
    ): Result<LanviraUser> =
        internalAuthManager.linkAccount(
            LinkType.Sms(
                phoneNumber = phoneNumber,
                code = code,
            ),
        )

    override suspend fun updateWithCode(
        code: String,
        phoneNumber: String,
    ): Result<Unit> =
        internalAuthManager.updateAccount(
            loginType =
                LoginType.Sms(
                    phoneNumber = phoneNumber,
                    code = code,
                ),
        )

    override suspend fun unlink(phoneNumber: String): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(
                accountType = UnlinkAccountType.Sms(phoneNumber),
            )
        }
}
