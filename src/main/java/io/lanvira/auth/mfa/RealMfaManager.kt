/*
 * Runs an operation with the stored MFA token. When the result is judged to need MFA and a config
 * is set, it calls the config's listener on the main dispatcher, then suspends until
 * resumeBlockedActions releases it or the config timeout passes. On success the operation is
 * retried once with a freshly retrieved token. A failure or timeout goes through mapMfaError
 * instead. All concurrent callers wait in one shared continuation list, so a single
 * resumeBlockedActions call settles every pending verification at once.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.tatarka.inject.annotations.Inject

@Inject
@KmpAppScope
internal class RealMfaManager(
    initialMfaConfig: MfaConfig?,
    private val lanviraLogger: LanviraLogger,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
    private val lazyMfaTokenRepository: Lazy<MfaTokenRepository>,
) : MfaManager {
    /**
     * Every caller waiting on the current verification is held here, so one resumeBlockedActions
     * call releases all of them together. Callers on several threads change it, always under its
     * own lock.
     */
    private val mfaContinuations = mutableListOf<Continuation<Result<Unit>>>()
    /**
     * Starts as the injected config and can be replaced or cleared by setConfig; while null,
     * MFA-required results are returned unchanged.
     */
    private var mfaConfig: MfaConfig? = initialMfaConfig

    override suspend fun <T> withMfaHandling(
        operation: suspend (mfaToken: String?) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T {
        // Retrieve the MFA token from storage
        val mfaToken = lazyMfaTokenRepository.value.retrieveMfaToken()

        // Attempt the operation
        val result = operation(mfaToken)

        // Check if the result indicates MFA is required
        val mfaRequired = isPromptForMfaError(result)

        if (!mfaRequired) {
            // No MFA required, return the result as-is
            return result
        }

        // MFA is required - check if config is set
        val config = mfaConfig ?: return result

        // Trigger MFA listener
        val user = lazyInternalAuthManager.value.lanviraUser
        lanviraLogger.info("MFA verification required for operation")
        lanviraLogger.debug("Triggering MFA listener for user: ${user.id}")
        // Main.immediate runs the listener without re-dispatching when the caller is already on
        // the main thread; the wait begins only after onMfaRequired returns.
        withContext(Dispatchers.Main.immediate) {
            config.listener.onMfaRequired(user)
        }

        // Suspend and wait for MFA completion
        val mfaResult = waitForMfaVerification(config.timeout)

        // The retry happens just once, so if the retried result still needs MFA it is returned as
        // it is, with no second prompt.
        return mfaResult.fold(
            onSuccess = {
                // MFA was verified successfully, retry the operation
                lanviraLogger.info("MFA verification completed - retrying operation")

                val newMfaToken = lazyMfaTokenRepository.value.retrieveMfaToken()
                operation(newMfaToken)
            },
            onFailure = { error ->
                // MFA verification failed or timed out
                lanviraLogger.info("MFA verification failed: ${error.message}")
                mapMfaError(error)
            },
        )
    }

    private suspend fun waitForMfaVerification(timeout: Duration): Result<Unit> {
        // withTimeoutOrNull yields null on timeout, which is mapped to an AuthenticationException
        // below.
        val mfaResult = withTimeoutOrNull(timeout) {
            suspendCancellableCoroutine<Result<Unit>> { continuation ->
                synchronized(mfaContinuations) { mfaContinuations.add(continuation) }
                // Timeout cancellation removes this continuation, so a later resumeBlockedActions
                // never resumes a caller that already gave up.
                continuation.invokeOnCancellation { synchronized(mfaContinuations) { mfaContinuations.remove(continuation) } }
            }
        }

        if (mfaResult == null) {
            lanviraLogger.error("MFA verification timed out after $timeout")
            return Result.failure(
                AuthenticationException("MFA verification timed out. Please try again."),
            )
        }

        return mfaResult
    }

    /**
     * For example, with three callers waiting and a null mfaError, all three resume with success
     * and each retries its own operation.
     */
    override fun resumeBlockedActions(mfaError: Throwable?) {
        synchronized(mfaContinuations) {
            if (mfaContinuations.isEmpty()) {
                lanviraLogger.warning("resumeBlockedActions called but no operations are suspended")
                return
            }

            val continuationCount = mfaContinuations.size
            if (mfaError == null) {
                lanviraLogger.info("MFA verification completed - resuming $continuationCount blocked action(s)")
                mfaContinuations.forEach { continuation ->
                    continuation.resume(Result.success(Unit))
                }
            } else {
                lanviraLogger.info("MFA verification failed or cancelled: ${mfaError.message} - failing $continuationCount blocked action(s)")
                mfaContinuations.forEach { continuation ->
                    continuation.resume(Result.failure(mfaError))
                }
            }

            // Clearing after resuming means the next prompt starts with an empty list, and a
            // repeated call only logs a warning.
            mfaContinuations.clear()
        }
    }

    override fun setConfig(config: MfaConfig?) {
        lanviraLogger.info("MFA config ${if (config != null) "updated" else "cleared"}")
        // Callers already suspended keep the timeout of the config they read.
        this.mfaConfig = config
    }
}
