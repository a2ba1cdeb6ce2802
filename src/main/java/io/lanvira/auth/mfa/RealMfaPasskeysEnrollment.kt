/*
 * Enrolls passkey credential IDs as an MFA factor for the signed-in user. Within an authenticated
 * session it reads the stored MFA token and sends it with the access token and IDs to the
 * repository. On success it deletes the stored token and refreshes the user before returning it.
 * Failures are logged and passed through.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of passkey enrollment.
 */
@Inject
internal class RealMfaPasskeysEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger
) : MfaPasskeysEnrollment {

    /**
     * The list is not checked, so an empty list is sent as it is.
     */
    override suspend fun submit(credentialIds: List<String>): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA Enrollment: Enrolling with ${credentialIds.size} credential(s)")

        return internalAuthManager.ensureAuthenticated { session ->
            // For enrollment, mfaToken should be retrieved from repository
            val mfaToken = mfaTokenRepository.retrieveMfaToken()
            
            // removeForLogin is fixed to false, so this path never asks to remove passkeys for
            // login.
            val result = passkeyMfaRepository.enroll(
                credentialIds = credentialIds,
                removeForLogin = false,
                authToken = session.accessToken,
                mfaToken = mfaToken
            ).toResult()

            // The stored token is deleted only on success, so a failed attempt leaves it in place
            // for a later call.
            result.fold(
                onSuccess = {
                    lanviraLogger.info("Passkey MFA Enrollment: Successfully enrolled")

                    // Delete the MFA token after successful completion
                    mfaTokenRepository.deleteMfaToken()

                    internalAuthManager.refreshUser().map {
                        // The returned user is read after the refresh, and a failed refresh passes
                        // through map as the overall failure.
                        internalAuthManager.lanviraUser
                    }
                },
                onFailure = { error ->
                    lanviraLogger.error("Passkey MFA Enrollment: Failed - ${error.message}")
                    Result.failure(error)
                }
            )
        }
    }
}
