/*
 * Sealed set of authentication states; only Authenticated carries a user.
 */
package io.lanvira.auth

sealed interface AuthState {
    data object Unauthenticated : AuthState

    @JvmInline
    value class Authenticated(val user: LanviraUser) : AuthState

    data class AuthenticatedUnverified(private val _dummy: Unit) : AuthState

    data object NotReady : AuthState

    /**
     * Returns false for AuthenticatedUnverified too.
     */
    fun isAuthenticated(): Boolean = this is Authenticated
}
