package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of passkey MFA operations with dependency injection.
 * 
 * Enrollment and verification are delegated to the injected implementations.
 */
@Inject
internal class RealMfaPasskeys(
    override val enroll: MfaPasskeysEnrollment,
    override val verify: MfaPasskeysVerification,
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>
) : MfaPasskeys {
    
    /**
     * Unenroll from passkey MFA.
     * @param removeForLogin whether the passkeys should also be removed for login
     */
    override suspend fun unenroll(removeForLogin: Boolean): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA: Unenrolling with removeForLogin=$removeForLogin")
        
        // The enroll call runs inside withMfaHandling, so the MFA token header comes from
        // MfaManager rather than from storage as in enrollment. The manager is resolved on the
        // first unenroll, not at construction.
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaTokenHeader ->
                lanviraLogger.debug("Passkey MFA: Enrolling with empty credentials to unenroll")
                // To unenroll, we enroll with empty credential IDs and the removeForLogin flag
                val result = passkeyMfaRepository.enroll(
                    credentialIds = emptyList(),
                    removeForLogin = removeForLogin,
                    authToken = session.accessToken,
                    mfaToken = mfaTokenHeader
                ).toResult()
                
                // On success the stored MFA token is deleted before the user is refreshed. A
                // failed refresh therefore still yields failure, although unenrollment already
                // went through and the token is gone.
                result.fold(
                    onSuccess = {
                        lanviraLogger.info("Passkey MFA: Successfully unenrolled")
                        
                        // Delete the MFA token after successful completion
                        mfaTokenRepository.deleteMfaToken()
                        
                        internalAuthManager.refreshUser().map {
                            internalAuthManager.lanviraUser
                        }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("Passkey MFA: Failed to unenroll - ${error.message}")
                        Result.failure(error)
                    }
                )
            }
        }
    }
}
