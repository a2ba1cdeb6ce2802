/*
 * Enrolls the signed-in user in SMS multi-factor authentication in two steps: sendCode has the SMS
 * repository text a code to a phone number, and submit sends that code back with the same number
 * to complete enrollment. Both steps run inside ensureAuthenticated, whose session supplies the
 * access token for each request. Only sendCode goes through the MFA manager's withMfaHandling,
 * which provides an MFA token for the request. After a successful submit, the stored MFA token is
 * deleted and the user is refreshed.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * The MfaManager is injected as Lazy, so it is resolved only when sendCode first reads its value.
 */
@Inject
internal class RealMfaSmsEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaSmsEnrollment {
    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Enrollment: Sending code to $phoneNumber")

        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                smsMfaRepository
                    .initialize(
                        phoneNumber = phoneNumber,
                        authToken = session.accessToken,
                        mfaToken = mfaToken,
                    ).toResult()
                    .map {
                        lanviraLogger.info("SMS MFA Enrollment: Code sent successfully")
                        // Discards the repository's success value so that the caller receives
                        // Result<Unit>.
                        Unit
                    }.onFailure { error ->
                        lanviraLogger.error("SMS MFA Enrollment: Failed to send code - ${error.message}")
                    }
            }
        }
    }

    override suspend fun submit(
        code: String,
        phoneNumber: String,
    ): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA Enrollment: Submitting verification code")

        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository
                .enroll(
                    phoneNumber = phoneNumber,
                    code = code,
                    authToken = session.accessToken,
                ).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Enrollment: Successfully enrolled")

                        // Clear the stored MFA token once enrollment succeeded
                        mfaTokenRepository.deleteMfaToken()

                        // Refresh the user before returning it
                        internalAuthManager.refreshUser().map {
                            // Returns the user cached on internalAuthManager once refreshUser
                            // succeeds. If the refresh fails, submit returns that failure even
                            // though enrollment already succeeded and the token was deleted.
                            internalAuthManager.lanviraUser
                        }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Enrollment: Failed - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }
}
