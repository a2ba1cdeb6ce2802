/*
 * Unenrolls the user from TOTP MFA, while enrollment and verification are delegated to injected
 * objects. The unenroll path runs inside an authenticated session and the MFA manager's handling.
 * It needs an MFA token, then calls the repository with the session access token and that token.
 * If the call succeeds, it deletes the stored MFA token and refreshes the user.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaTotp(
    override val enroll: MfaTotpEnrollment,
    override val verify: MfaTotpVerification,
    internal val internalAuthManager: InternalAuthManager,
    internal val totpMfaRepository: TotpMfaRepository,
    internal val mfaTokenRepository: MfaTokenRepository,
    internal val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaTotp {

    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA: Starting unenrollment")

        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                if (mfaToken == null) {
                    lanviraLogger.error("TOTP MFA: Unenrollment failed - No MFA token available")
                    // With no token, the repository is never called and the lambda ends early with
                    // this failure.
                    return@withMfaHandling Result.failure<LanviraUser>(MfaRequiredOrInvalidException)
                }

                val response = totpMfaRepository.unenroll(
                    session.accessToken,
                    mfaToken,
                )

                response.toResult().onFailure { error ->
                    lanviraLogger.error("TOTP MFA: Unenrollment failed - ${error.message}")
                    // This labeled return leaves the withMfaHandling lambda, so a failed response
                    // skips token deletion and the user refresh.
                    return@withMfaHandling Result.failure<LanviraUser>(error)
                }

                lanviraLogger.info("TOTP MFA: Unenrollment successful")

                // The stored token is deleted only after a successful response and before the
                // refresh.
                mfaTokenRepository.deleteMfaToken()

                // A refresh failure is returned as failure even though unenrollment already
                // succeeded; on success the value is the manager's current lanviraUser.
                internalAuthManager.refreshUser().map {
                    internalAuthManager.lanviraUser
                }
            }
        }
    }
}
