package io.lanvira.auth.internal

internal sealed interface InternalAuthState {
    /**
     * AuthenticatedUnverified is not counted as authenticated. Only a server-verified session is.
     */
    val isAuthenticated: Boolean
        get() = this is Authenticated

    /**
     * NotReady and AuthenticatedUnverified both count as undetermined.
     */
    fun hasBeenDetermined(): Boolean = this is Authenticated || this is Unauthenticated

    /**
     * The current state before any authentication determination has been made.
     */
    data object NotReady : InternalAuthState

    /**
     * User has an access token but hasn't been verified with the server yet.
     */
    data object AuthenticatedUnverified : InternalAuthState

    /** User is not authenticated. */
    data object Unauthenticated : InternalAuthState

    /** User is authenticated. */
    data class Authenticated(val session: InternalAuthSession) : InternalAuthState
}
