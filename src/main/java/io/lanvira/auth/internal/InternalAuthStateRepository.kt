package io.lanvira.auth.internal

import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for managing authentication state.
 */
internal interface InternalAuthStateRepository {
    /**
     * Flow of the current authentication state.
     */
    val internalAuthState: StateFlow<InternalAuthState>

    /**
     * Get the current authentication state.
     */
    val currentAuthState: InternalAuthState
}
