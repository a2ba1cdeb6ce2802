package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult

import me.tatarka.inject.annotations.Inject

/**
 * lazyMfaManager is resolved only when generateSecret first runs.
 */
@Inject
internal class RealMfaTotpEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>
) : MfaTotpEnrollment {

    /**
     * Generates a TOTP secret for enrollment.
     *
     * This method initializes TOTP enrollment and returns the secret and
     * authenticator URL needed for TOTP enrollment.
     *
     * @return TotpSecret containing the secret and authenticator URL, or an error
     */
    override suspend fun generateSecret(): Result<TotpSecret> {
        lanviraLogger.info("TOTP MFA Enrollment: Generating TOTP secret")

        // Only initialization runs inside withMfaHandling and sends the MFA token it supplies;
        // enroll in submit sends just the access token.
        return internalAuthManager.ensureAuthenticated { authSession ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                totpMfaRepository.initialize(
                    authToken = authSession.accessToken,
                    mfaToken = mfaToken,
                ).toResult().onSuccess {
                    lanviraLogger.info("TOTP MFA Enrollment: Secret generation successful")
                }.onFailure { error ->
                    lanviraLogger.error("TOTP MFA Enrollment: Failed to generate secret - ${error.message}")
                }.map { initResponse ->
                    TotpSecret(
                        secret = initResponse.totpSecret,
                        authUrl = initResponse.totpAuthUrl
                    )
                }
            }
        }
    }

    /**
     * Submits a verification code to complete TOTP enrollment.
     *
     * This method verifies the TOTP code entered by the user and completes
     * the enrollment process. After successful enrollment, the user data is
     * refreshed to reflect the new MFA status.
     *
     * @param code The TOTP code from the authenticator app
     * @return Result containing the updated LanviraUser or an error
     */
    override suspend fun submit(code: String): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA Enrollment: Submitting verification code")

        // The returned user is read from internalAuthManager.lanviraUser after a successful refresh,
        // not taken from the enroll or refresh result values.
        return internalAuthManager.ensureAuthenticated { authSession ->
            totpMfaRepository.enroll(
                code = code,
                authToken = authSession.accessToken
            ).toResult().onSuccess {
                // The MFA token is deleted as soon as enroll succeeds, before the user refresh. If
                // refreshUser then fails, submit returns that failure even though enrollment
                // already went through.
                lanviraLogger.info("TOTP MFA Enrollment: Successfully enrolled")
                // Delete the mfa token
                mfaTokenRepository.deleteMfaToken()
            }.onFailure { error ->
                lanviraLogger.error("TOTP MFA Enrollment: Failed - ${error.message}")
            }.fold(
                onSuccess = {
                    // Refresh user data to get updated MFA status
                    internalAuthManager.refreshUser()
                },
                onFailure = { Result.failure(it) }
            ).map {
                // Return the updated user
                internalAuthManager.lanviraUser
            }
        }
    }
}
