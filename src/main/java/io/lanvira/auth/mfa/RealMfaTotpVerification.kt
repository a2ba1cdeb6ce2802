/*
 * Verifies a TOTP code for the signed-in session and keeps the MFA token that comes back. A
 * successful reply stores its token. Any failure logs the error and removes the stored token, so a
 * failed attempt leaves no token behind.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaTotpVerification(
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
) : MfaTotpVerification {

    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("TOTP MFA Verification: Verifying code")

        // The access token of the session that ensureAuthenticated supplies authorizes the verify
        // call.
        return internalAuthManager.ensureAuthenticated { session ->
            totpMfaRepository.verify(
                code,
                session.accessToken
            ).toResult().map { response ->
                lanviraLogger.info("TOTP MFA Verification: Verification successful")
                lanviraLogger.internal("TOTP MFA Verification: Saving MFA token")
                // Result.map rethrows exceptions from this block, so a failure while saving is
                // thrown rather than turned into a failed Result.
                mfaTokenRepository.saveMfaToken(response.token)
                Unit
            }.onFailure { error ->
                lanviraLogger.error("TOTP MFA Verification: Failed - ${error.message}")
                mfaTokenRepository.deleteMfaToken()
                // The labeled return exits only the lambda and hands the failed Result to
                // ensureAuthenticated.
                return@ensureAuthenticated Result.failure(error)
            }
        }
    }
}
