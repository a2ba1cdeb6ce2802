/*
 * Groups the internal user, a session update action and the login method into one value; unlike
 * RefreshUserResponse it carries no serialization annotations.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod

internal data class AuthSessionResponse(
    val user: InternalLanviraUser,
    val sessionUpdateAction: SessionUpdateAction,
    val loginMethod: LoginMethod,
)
