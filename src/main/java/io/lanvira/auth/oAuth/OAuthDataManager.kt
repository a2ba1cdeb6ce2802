/*
 * Bridges a suspended login call and a later callback. awaitCustomTabResult suspends and stores
 * its continuation, and handleCustomTabResult resumes that continuation with the given result and
 * then clears it.
 */
package io.lanvira.auth.oAuth

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object OAuthDataManager {
    /**
     * Holds at most one waiting caller, and is null when nothing is waiting.
     */
    private var customTabContinuation: Continuation<Result<String>>? = null

    suspend fun awaitCustomTabResult(): Result<String> {
        // A pending flow is completed with a failure result before a new one starts waiting
        customTabContinuation?.let { pendingContinuation ->
            pendingContinuation.resume(
                Result.failure(Exception("OAuth flow cancelled - new login initiated"))
            )
            customTabContinuation = null
        }

        return suspendCoroutine { continuation ->
            customTabContinuation = continuation
        }
    }

    /**
     * If no caller is waiting, the result is dropped.
     */
    fun handleCustomTabResult(result: Result<String>) {
        customTabContinuation?.let { continuation ->
            continuation.resume(result)
        }
        customTabContinuation = null
    }
}
