/*
 * Runs SMS multi-factor verification on behalf of an authenticated session. sendCode asks the SMS
 * repository to issue a code, and submit checks a code, saving the returned MFA token on success
 * and deleting any stored token on failure. Each call runs inside ensureAuthenticated, which
 * supplies the session whose access token goes with the request, and toResult turns the repository
 * response into a Result.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSmsVerification(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger
) : MfaSmsVerification {

    /**
     * Passes null for the first and third initialize arguments, so only the access token comes
     * from this class. A failure is logged and passed back unchanged.
     */
    override suspend fun sendCode(): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Sending code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.initialize(
                null,
                session.accessToken,
                null
            ).toResult().fold(
                onSuccess = {
                    lanviraLogger.info("SMS MFA Verification: Code sent successfully")
                    Result.success(Unit)
                },
                onFailure = { exception ->
                    lanviraLogger.error("SMS MFA Verification: Failed to send code - ${exception.message}")
                    Result.failure(exception)
                }
            )
        }
    }

    /**
     * The code goes to the server unchecked, so an empty string is still sent. The token never
     * reaches the caller, who only gets Unit. Any failure deletes the stored token, so an earlier
     * token does not survive a rejected code.
     */
    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Verifying code")
        return internalAuthManager.ensureAuthenticated { session ->
            smsMfaRepository.verify(
                code,
                session.accessToken
            ).toResult().fold(
                onSuccess = { mfaTokenResponse ->
                    lanviraLogger.info("SMS MFA Verification: Verification successful")

                    // Persist the MFA token
                    lanviraLogger.internal("SMS MFA Verification: Saving MFA token")
                    mfaTokenRepository.saveMfaToken(mfaTokenResponse.token)
                    Result.success(Unit)
                },
                onFailure = { verifyException ->
                    lanviraLogger.error("SMS MFA Verification: Failed - ${verifyException.message}")
                    // Clear any stored MFA token when verification fails
                    mfaTokenRepository.deleteMfaToken()
                    Result.failure(verifyException)
                }
            )
        }
    }
}
