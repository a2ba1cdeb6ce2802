/*
 * Defines three session update actions and parses a string into one of them, ignoring letter case.
 */
package io.lanvira.auth.internal

internal enum class SessionUpdateAction {
    Set,
    Clear,
    Ignore;

    companion object {
        fun fromString(value: String): SessionUpdateAction {
            // Lowercasing first makes the match case-insensitive, so "CLEAR" yields Clear.
            return when (value.lowercase()) {
                "ignore" -> Ignore
                "set" -> Set
                "clear" -> Clear
                // Unrecognized values fall back to Set.
                else -> Set
            }
        }
    }
}
