package io.lanvira.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manager for Lanvira ready state: a boolean flag guarded by a mutex on write, plus a suspending
 * wait for it to become true.
 */
internal class LanviraReadyStateManager {
    private var isLanviraReady = false
    private val mutex = Mutex()

    /** Sets the ready state under the mutex */
    suspend fun setReady(ready: Boolean) {
        mutex.withLock { isLanviraReady = ready }
    }

    /**
     * Suspends the coroutine until Lanvira is ready. Returns immediately if Lanvira is already ready.
     */
    suspend fun awaitReady() {
        // Polls instead of suspending on a signal; yield lets other coroutines, including
        // setReady, run. Never returns if the flag stays false.
        while (!isLanviraReady) {
            // Yield execution to avoid blocking the thread
            kotlinx.coroutines.yield()
        }
    }
}
