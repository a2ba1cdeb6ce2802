/*
 * Sealed session update actions, so a when over them can be exhaustive; only Ignore's tokens may
 * be null.
 */
package io.lanvira.auth.session.internal

internal sealed interface SessionUpdateAction {
    data class Set(val authSessionResponseTokens: AuthSessionResponseTokens) : SessionUpdateAction

    data class Ignore(val authSessionResponseTokens: AuthSessionResponseTokens?) : SessionUpdateAction

    data object Clear : SessionUpdateAction
}
