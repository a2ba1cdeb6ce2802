package io.lanvira.logging

import android.util.Log
import me.tatarka.inject.annotations.Inject

/** Tag of every SDK log line. */
private const val TAG = "Lanvira"

/**
 * Writes SDK log lines to logcat under one tag. [internal] is for diagnostics of the SDK itself
 * and logs at verbose level.
 */
@Inject
internal class LanviraLogger {
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warning(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun internal(message: String) {
        Log.v(TAG, message)
    }
}
