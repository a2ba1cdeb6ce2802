/*
 * Implements the mapping by copying the tokens across, converting the user and update action, and
 * attaching the caller's login method. It keeps no state, so one instance can serve every call.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.internal.SessionUpdateAction
import io.lanvira.auth.session.AuthSessionResponse
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMapAuthSessionResponseToInternalAuthSession : MapAuthSessionResponseToInternalAuthSession {
    override fun map(
        authSessionResponse: AuthSessionResponse,
        loginMethod: LoginMethod,
    ): InternalAuthSession {
        // A null identity token passes through unchanged, and SessionUpdateAction.fromString
        // decides how the action string is read.
        return InternalAuthSession(
            user = authSessionResponse.user.toInternalLanviraUser(),
            token = authSessionResponse.token,
            refreshToken = authSessionResponse.refreshToken,
            loginMethod = loginMethod,
            sessionUpdateAction = SessionUpdateAction.fromString(authSessionResponse.sessionUpdateAction),
            identityToken = authSessionResponse.identityToken,
        )
    }
}
