/*
 * When invoked, it restores the prior session only if the manager's internal auth state is still
 * undetermined. After that restore returns, it cancels the manager's network-updates job and
 * clears it. If the state is already determined, nothing happens.
 */
package io.lanvira.auth

private class NetworkRestoredAuthUpdate(
    val manager: RealAuthManager,
) {
    suspend operator fun invoke() {
        val didRestorePriorSession = manager.authStateRepository.internalAuthState.value.hasBeenDetermined()
        if (!didRestorePriorSession) {
            manager.lanviraLogger.debug("Automatically determining user's auth state because network has been restored and auth state had not yet been determined.")
            manager.restorePriorSessionIfNeeded()
            // Auth state is now determined, so network updates are no longer needed
            manager.networkUpdatesJob?.cancel()
            manager.networkUpdatesJob = null
        }
    }
}
