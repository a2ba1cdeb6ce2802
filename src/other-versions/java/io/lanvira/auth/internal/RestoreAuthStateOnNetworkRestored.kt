package io.lanvira.auth.internal

/**
 * Called when network updates report that the network has been restored.
 */
internal suspend fun RealInternalAuthManager.restoreAuthStateOnNetworkRestored() {
    // Auth State has already been determined -- nothing to do.
        if (authStateRepository.currentAuthState.hasBeenDetermined()) {
            // Return early so a prior session is not restored again once the state is known.
            return
        }
        lanviraLogger.debug(
            "Automatically determining user's auth state because network has been restored" +
                " and auth state had not yet been determined.",
        )
        restorePriorSessionIfNeeded()
        // Cancel only after the restore has finished, because the network watcher is no longer
        // needed.
        networkUpdatesJob?.cancel()
        networkUpdatesJob = null
    }
