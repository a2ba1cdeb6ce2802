/*
 * Runs OAuth login, account linking and unlinking using PKCE. It makes a code verifier, its
 * challenge and a state code, asks the auth repository for a provider URL and opens it in a custom
 * tab. It then suspends on OAuthDataManager until the redirect string arrives. The code and state
 * from the redirect are checked against the local state and then handed to InternalAuthManager as
 * a LoginType or LinkType. Linking and unlinking run inside ensureAuthenticated, and each step
 * returns a Result whose first failure stops the rest.
 */
package io.lanvira.auth.oAuth

import io.ktor.http.Url
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithOAuth(
    private val oAuthHandler: OAuthHandler,
    private val pkceHelper: PKCEHelper,
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val logger: LanviraLogger,
) : LoginWithOAuth {
    /**
     * Needs no existing session, so URL generation gets a null token, and errors from
     * oAuthAuthenticate are returned as they are.
     */
    override suspend fun login(oAuthProvider: OAuthProvider, appUrlScheme: String): Result<LanviraUser> {
        val oAuthAuthenticateParams = oAuthAuthenticate(oAuthProvider, appUrlScheme, null).getOrElse { error ->
            return Result.failure(error)
        }

        logger.debug("OAuth redirect validated, completing authentication")

        val loginType =
            LoginType.OAuth(
                oAuthAuthenticateParams.provider,
                oAuthAuthenticateParams.authorizationCode,
                oAuthAuthenticateParams.codeVerifier,
                oAuthAuthenticateParams.stateCode,
            )

        return internalAuthManager.login(loginType)
    }

    /**
     * The session's access token goes into URL generation. return@ensureAuthenticated leaves only
     * the lambda, so a failure becomes the lambda's result instead of skipping
     * ensureAuthenticated.
     */
    override suspend fun link(oAuthProvider: OAuthProvider, appUrlScheme: String): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated { session ->
            val oAuthAuthenticateParams =
                oAuthAuthenticate(oAuthProvider, appUrlScheme, session.accessToken).getOrElse { error ->
                    return@ensureAuthenticated Result.failure(error)
                }

            logger.debug("OAuth redirect validated, completing account linking")

            val linkType =
                LinkType.OAuth(
                    oAuthAuthenticateParams.provider,
                    oAuthAuthenticateParams.authorizationCode,
                    oAuthAuthenticateParams.codeVerifier,
                    oAuthAuthenticateParams.stateCode,
                )

            internalAuthManager.linkAccount(linkType)
        }

    /**
     * Unlinking opens no browser; only the provider and subject are sent, inside an authenticated
     * session.
     */
    override suspend fun unlink(
        oAuthProvider: OAuthProvider,
        subject: String,
    ): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated {
            val unlinkAccountType =
                UnlinkAccountType.OAuth(
                    oAuthProvider = oAuthProvider,
                    subject = subject,
                )

            internalAuthManager.unlink(unlinkAccountType)
        }

    /**
     * The verifier stays local while only its challenge is sent, and the state is kept for
     * comparison after the redirect. An empty scheme is rejected before any network or browser
     * work happens.
     */
    private suspend fun oAuthAuthenticate(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
        authToken: String?,
    ): Result<OAuthAuthenticateParams> {
        if (appUrlScheme.isEmpty()) {
            logger.error("OAuth failed: App URL scheme not provided")
            return Result.failure(AuthenticationException("App URL scheme must be provided"))
        }

        val codeVerifier = pkceHelper.generateCodeVerifier()
        val codeChallenge = pkceHelper.deriveCodeChallenge(codeVerifier)
        val stateCode = pkceHelper.generateStateCode()

        // The launch error is dropped and replaced by a generic AuthenticationException, so
        // callers cannot tell a URL-generation failure from other launch problems.
        prepareAndLaunchInternal(oAuthProvider, appUrlScheme, codeChallenge, stateCode, authToken).getOrElse { error ->
            logger.error("Failed to launch OAuth browser")
            return Result.failure(AuthenticationException("Failed to launch OAuth browser"))
        }

        // Suspends until the custom tab reports a result, and passes its failure through
        // unchanged.
        val intentDataString = OAuthDataManager.awaitCustomTabResult().getOrElse { error ->
            return Result.failure(error)
        }

        // Validate and extract OAuth redirect parameters
        val oAuthRedirectQueryParams = extractOAuthRedirectParamsOrNull(intentDataString)
        if (oAuthRedirectQueryParams == null) {
            logger.error("OAuth redirect missing required parameters")
            return Result.failure(AuthenticationException("Invalid OAuth redirect - missing required parameters"))
        }

        // Validate state parameter to prevent CSRF attacks
        if (oAuthRedirectQueryParams.state != stateCode) {
            logger.error("OAuth state mismatch")
            return Result.failure(AuthenticationException("OAuth state mismatch"))
        }

        // The state returned here is the redirect's state, which at this point equals stateCode.
        return Result.success(
            OAuthAuthenticateParams(oAuthProvider, oAuthRedirectQueryParams.code, codeVerifier, oAuthRedirectQueryParams.state)
        )
    }

    private suspend fun prepareAndLaunchInternal(
        oAuthProvider: OAuthProvider,
        appUrlScheme: String,
        codeChallenge: String,
        stateCode: String,
        authToken: String?,
    ): Result<Unit> {
        val oAuthInitRequest =
            OAuthInitRequest(
                provider = oAuthProvider,
                redirectUri =
                if (appUrlScheme.contains("://")) {
                    appUrlScheme
                } else {
                    "$appUrlScheme://"
                },
                codeChallenge = codeChallenge,
                stateCode = stateCode,
            )

        // toResult turns the repository response into a Result, and its failure is returned
        // unwrapped.
        val initData =
            authRepository.generateOAuthUrl(oAuthInitRequest, authToken)
                .toResult()
                .getOrElse { error -> return Result.failure(error) }

        // Success means only that launchCustomTab returned; the browser outcome arrives later
        // through OAuthDataManager.
        oAuthHandler.launchCustomTab(initData.url)
        return Result.success(Unit)
    }

    private fun extractOAuthRedirectParamsOrNull(url: String): OAuthRedirectQueryParams? {
        if (url.isEmpty()) {
            return null
        }

        return try {
            val parsedUrl = Url(url)
            val params = parsedUrl.parameters

            val authorizationCode = params["lanvira_oauth_code"]
            val state = params["lanvira_oauth_state"]

            if (authorizationCode == null || state == null) {
                null
            } else {
                OAuthRedirectQueryParams(
                    code = authorizationCode,
                    state = state,
                )
            }
        } catch (e: Exception) {
            // Any parse exception becomes null instead of propagating out of the OAuth flow.
            null
        }
    }
}
