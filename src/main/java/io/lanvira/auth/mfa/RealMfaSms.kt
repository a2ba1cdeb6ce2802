/*
 * Removes the signed-in user's SMS MFA enrollment, with enrollment and verification supplied as
 * separately injected components. Unenrollment runs inside the auth manager's
 * authenticated-session wrapper and the MFA manager's token handling. It calls the SMS repository
 * with the session access token and the MFA token, then clears the stored MFA token and refreshes
 * the user.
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
 * Coordinator for SMS MFA operations that delegates to focused components.
 */
@Inject
internal class RealMfaSms
/**
 * The MFA manager is injected as a Lazy and is only resolved when unenroll runs.
 */
internal constructor(
    override val enroll: MfaSmsEnrollment,
    override val verify: MfaSmsVerification,
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaSms {
    /**
     * Unenrolls a user from SMS MFA using automatic MFA handling.
     * @return Result containing the updated Lanvira user
     */
    override suspend fun unenroll(): Result<LanviraUser> =
        run {
            lanviraLogger.info("SMS MFA: Starting unenrollment")
            internalAuthManager.ensureAuthenticated { session ->
                lazyMfaManager.value.withMfaHandling { mfaToken ->
                    if (mfaToken == null) {
                        lanviraLogger.error("SMS MFA: Unenrollment failed - No MFA token available")
                        // A null token ends the call with this failure before any request is sent.
                        return@withMfaHandling Result.failure(MfaRequiredOrInvalidException)
                    }
                    smsMfaRepository.unenroll(
                        authToken = session.accessToken,
                        mfaToken = mfaToken,
                    ).toResult()
                        .getOrElse { error ->
                            lanviraLogger.error("SMS MFA: Unenrollment failed - ${error.message}")
                            // This returns from the withMfaHandling lambda, not from unenroll, so
                            // the error passes back through withMfaHandling and the stored token
                            // is kept.
                            return@withMfaHandling Result.failure(error)
                        }

                    lanviraLogger.info("SMS MFA: Unenrollment successful")
                    // The token is cleared only after the server accepts the unenrollment.
                    mfaTokenRepository.deleteMfaToken()

                    // The result holds the user as read after the refresh; if the refresh fails,
                    // that failure is returned even though unenrollment has already succeeded.
                    internalAuthManager.refreshUser().map {
                        internalAuthManager.lanviraUser
                    }
                }
            }
        }
}
