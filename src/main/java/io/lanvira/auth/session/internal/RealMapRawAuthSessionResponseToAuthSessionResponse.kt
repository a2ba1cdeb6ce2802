/*
 * Turns the backend's raw session response into an AuthSessionResponse. It picks what to do with
 * the stored session from the action string and converts the user along the way. The tokens are
 * extracted first, because the "set" and "ignore" actions both depend on whether they exist. The
 * login method is not in the response, so the caller supplies it.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMapRawAuthSessionResponseToAuthSessionResponse(
    private val logger: LanviraLogger,
) : MapRawAuthSessionResponseToAuthSessionResponse {
    override operator fun invoke(
        rawAuthSessionResponse: RawAuthSessionResponse,
        loginMethod: LoginMethod,
    ): AuthSessionResponse {
        // The tokens are computed before the action is known. With "ignore" they are passed on
        // even when null.
        val sessionTokens = rawAuthSessionResponse.toAuthSessionResponseTokensOrNull()
        val sessionUpdateAction =
            when (rawAuthSessionResponse.sessionUpdateAction.lowercase()) {
                "ignore" -> {
                    SessionUpdateAction.Ignore(sessionTokens)
                }

                "set" -> {
                    // A "set" that lacks usable tokens falls back to Clear after logging, rather
                    // than storing a partial session.
                    if (sessionTokens == null) {
                        logger.error("Lanvira backend failed to return session tokens. Please reach out to customer support.")
                        SessionUpdateAction.Clear
                    } else {
                        SessionUpdateAction.Set(sessionTokens)
                    }
                }

                "clear" -> {
                    SessionUpdateAction.Clear
                }

                else -> {
                    // An unrecognized action also clears the session, so every outcome is one of
                    // the three known actions.
                    logger.error("Unexpected session update action received. Please reach out to customer support.")
                    SessionUpdateAction.Clear
                }
            }

        return AuthSessionResponse(
            user = rawAuthSessionResponse.user.toInternalLanviraUser(),
            sessionUpdateAction = sessionUpdateAction,
            loginMethod = loginMethod,
        )
    }

    private fun RawAuthSessionResponse.toAuthSessionResponseTokensOrNull(): AuthSessionResponseTokens? {
        // Both the access and refresh tokens must be non-empty, while the identity token may be
        // missing. For example, token "a" with refreshToken "" gives null. The checks also
        // smart-cast both values to non-null for the constructor.
        return if (this.token.isNullOrEmpty() || this.refreshToken.isNullOrEmpty()) {
            null
        } else {
            AuthSessionResponseTokens(
                this.token,
                this.refreshToken,
                this.identityToken,
            )
        }
    }
}
