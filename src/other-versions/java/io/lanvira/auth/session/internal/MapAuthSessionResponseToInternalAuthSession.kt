/*
 * Defines the contract for turning a decoded session reply into the internal session model.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.AuthSessionResponse

internal interface MapAuthSessionResponseToInternalAuthSession {
    /**
     * The caller supplies loginMethod because the reply does not carry it.
     */
    fun map(authSessionResponse: AuthSessionResponse, loginMethod: LoginMethod): InternalAuthSession
}
