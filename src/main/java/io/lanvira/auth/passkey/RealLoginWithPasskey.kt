/*
 * Runs passkey signup, login, linking and unlinking by pairing options from the auth server with a
 * platform passkey handler. Each create or get flow fetches options from AuthRepository, encodes
 * them to JSON for PasskeyHandler, decodes the handler's JSON reply into a typed response and
 * passes it to InternalAuthManager as a login or link type. Link and unlink run inside
 * ensureAuthenticated so the session's access token goes with each repository call, and unlink
 * also runs inside the MFA manager's withMfaHandling. Every step reports failure as a Result and
 * returns early after logging the error message.
 */
package io.lanvira.auth.passkey

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Built by the kotlin-inject graph; the MFA manager arrives as a Lazy and is only resolved inside
 * unlink, so the other flows never touch it.
 */
@Inject
internal class RealLoginWithPasskey(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val passkeyHandler: PasskeyHandler,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
    private val mfaTokenRepository: MfaTokenRepository,
) : LoginWithPasskey {

    /**
     * One Json instance is used for both directions: encoding options for the handler and decoding
     * the handler's replies.
     */
    private val json =
        Json {
            // Null properties are left out of the encoded options instead of being written as
            // null, and absent nullable fields decode as null.
            explicitNulls = false
            // Keys in the handler's reply that the response classes do not declare are skipped
            // rather than failing the decode.
            ignoreUnknownKeys = true
        }

    /**
     * Signs up a new user using a passkey.
     *
     * @param relyingParty The domain of the relying party (e.g., "example.com")
     * @param displayName A human-readable name for the user
     * @return Result containing the authenticated [LanviraUser] or an error
     */
    override suspend fun signup(
        relyingParty: String,
        displayName: String?,
    ): Result<LanviraUser> {
        lanviraLogger.debug("PasskeyAuth: Generating signup challenge")
        val optionsResult =
            authRepository.generatePasskeySignupOptions(relyingParty = relyingParty).toResult()
        // getOrElse is inline, so this return leaves signup itself with the repository's failure,
        // before any credential is created.
        val options =
            optionsResult.getOrElse {
                lanviraLogger.error("PasskeyAuth: Failed to generate signup options - ${it.message}")
                return Result.failure(it)
            }

        lanviraLogger.debug("PasskeyAuth: Creating passkey credential")

        // The same helper serves linking; errorContext only changes the wording of its log lines.
        val credentialResult =
            createPasskeyCredential(
                options = options,
                displayName = displayName,
                errorContext = "signup",
            )
        val credential =
            credentialResult.getOrElse {
                return Result.failure(it)
            }

        lanviraLogger.debug("PasskeyAuth: Submitting credential to server")
        lanviraLogger.debug("PasskeyAuth: Credential = $credential")

        // The registration login type carries no challenge, unlike the authentication type built
        // in login.
        val loginType =
            LoginType.PasskeyRegistration(
                credential = credential,
                relyingParty = relyingParty,
            )

        // also with fold only logs; the Result from the auth manager is returned unchanged,
        // whether success or failure.
        return internalAuthManager.login(loginType).also { result ->
            result.fold(
                onSuccess = { user ->
                    lanviraLogger.debug("PasskeyAuth: Signup successful for user ${user.id}")
                },
                onFailure = { error ->
                    lanviraLogger.error("PasskeyAuth: Signup failed - ${error.message}")
                },
            )
        }
    }

    /**
     * Logs in a user using passkey authentication (no display name).
     *
     * @param relyingParty The domain of the relying party (e.g., "example.com")
     * @return Result containing the authenticated [LanviraUser] or an error
     */
    override suspend fun login(relyingParty: String): Result<LanviraUser> {
        lanviraLogger.debug("PasskeyAuth: Generating login challenge")
        val optionsResult =
            authRepository.generatePasskeyAuthenticationOptions(relyingParty = relyingParty)
                .toResult()
        val options =
            optionsResult.getOrElse {
                lanviraLogger.error("PasskeyAuth: Failed to generate login options - ${it.message}")
                return Result.failure(it)
            }

        lanviraLogger.debug("PasskeyAuth: Retrieving passkey credential")

        // Login options are encoded as received; there is no display-name override on this path.
        val optionsJson = json.encodeToString(options)

        // A failure from the handler, such as no credential being chosen, is returned as is after
        // logging.
        val credentialJson =
            passkeyHandler.getCredential(optionsJson).getOrElse { error ->
                lanviraLogger.error("PasskeyAuth: Failed to retrieve passkey - ${error.message}")
                return Result.failure(error)
            }

        val credential =
            try {
                // The reified type argument picks the response class; any Throwable from decoding,
                // not only serialization errors, is caught and returned as a failure.
                json.decodeFromString<PasskeyAuthenticationResponse>(credentialJson)
            } catch (e: Throwable) {
                lanviraLogger.error("PasskeyAuth: Failed to parse passkey response - ${e.message}")
                return Result.failure(e)
            }

        lanviraLogger.debug("PasskeyAuth: Submitting credential to server")

        val loginType =
            LoginType.PasskeyAuthentication(
                credential = credential,
                challenge = options.challenge,
                relyingParty = relyingParty,
            )

        return internalAuthManager.login(loginType).also { result ->
            result.fold(
                onSuccess = { user ->
                    lanviraLogger.debug("PasskeyAuth: Login successful for user ${user.id}")
                },
                onFailure = { error ->
                    lanviraLogger.error("PasskeyAuth: Login failed - ${error.message}")
                },
            )
        }
    }

    /**
     * Links a passkey to an existing authenticated user account.
     *
     * @param relyingParty The domain of the relying party (e.g., "example.com")
     * @param displayName A human-readable name for the credential
     * @return Result containing the updated [LanviraUser] or an error
     */
    override suspend fun link(
        relyingParty: String,
        displayName: String?,
    ): Result<LanviraUser> {
        // The lambda's last expression, or a value given with return@ensureAuthenticated, becomes
        // the result of link.
        return internalAuthManager.ensureAuthenticated { session: InternalAuthSession ->
            lanviraLogger.debug("PasskeyAuth: Generating link challenge")

            // Link options need the current session's access token, unlike signup and login
            // options.
            val linkOptionsResult =
                authRepository.generatePasskeyLinkOptions(
                    relyingParty = relyingParty,
                    authToken = session.accessToken,
                ).toResult()

            val options =
                linkOptionsResult.getOrElse {
                    lanviraLogger.error("PasskeyAuth: Failed to generate link options - ${it.message}")
                    // This labelled return exits only the lambda; the failure still becomes link's
                    // result through ensureAuthenticated.
                    return@ensureAuthenticated Result.failure(it)
                }

            lanviraLogger.debug("PasskeyAuth: Creating passkey credential for linking")

            val credentialResult =
                createPasskeyCredential(
                    options = options,
                    displayName = displayName,
                    errorContext = "linking",
                )
            val credential =
                credentialResult.getOrElse {
                    return@ensureAuthenticated Result.failure(it)
                }

            lanviraLogger.debug("PasskeyAuth: Linking credential to user account")

            val linkType =
                LinkType.Passkey(
                    credential = credential,
                    relyingParty = relyingParty,
                )

            // linkAccount's Result is the lambda's final value, passed through also with logging
            // only.
            internalAuthManager.linkAccount(linkType).also { result ->
                result.fold(
                    onSuccess = { user ->
                        lanviraLogger.debug("PasskeyAuth: Link successful for user ${user.id}")
                    },
                    onFailure = { error ->
                        lanviraLogger.error("PasskeyAuth: Link failed - ${error.message}")
                    },
                )
            }
        }
    }

    /**
     * Shared by signup and link: optionally overrides the display name, asks the handler to create
     * a credential, then decodes its reply.
     */
    private suspend fun createPasskeyCredential(
        options: RegistrationOptions,
        displayName: String?,
        errorContext: String,
    ): Result<PasskeyRegistrationResponse> {
        // For example, displayName "Work laptop" replaces options.user.displayName in the encoded
        // request, while null keeps whatever name the server supplied.
        val userOptions =
            if (displayName != null) {
                // copy builds new objects at both levels, so the options value passed in is left
                // as it was.
                options.copy(user = options.user.copy(displayName = displayName))
            } else {
                options
            }

        // Encoding follows the json settings above, so a null field in the copied options is
        // dropped from this JSON.
        val optionsJson = json.encodeToString(userOptions)

        // getOrElse with return leaves the helper early, so the caller's getOrElse receives this
        // failure.
        val credentialJson =
            passkeyHandler.createCredential(optionsJson).getOrElse { error ->
                lanviraLogger.error("PasskeyAuth: Failed to create passkey for $errorContext - ${error.message}")
                return Result.failure(error)
            }

        // A reply that is not valid JSON or lacks required fields turns into a failure here
        // instead of being thrown to the caller.
        return try {
            Result.success(json.decodeFromString<PasskeyRegistrationResponse>(credentialJson))
        } catch (e: Throwable) {
            lanviraLogger.error("PasskeyAuth: Failed to parse passkey response for $errorContext - ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Unlinks a passkey from the authenticated user account.
     *
     * @param credentialId The credential ID to unlink
     * @param removeAsMfa If true, also remove as MFA method
     * @return Result containing the updated [LanviraUser] or an error
     */
    override suspend fun unlink(
        credentialId: String,
        removeAsMfa: Boolean,
    ): Result<LanviraUser> {
        lanviraLogger.info("PasskeyAuth: Starting passkey unlink")
        return internalAuthManager.ensureAuthenticated { session: InternalAuthSession ->
            val mfaManager = lazyMfaManager.value
            // withMfaHandling hands in an MFA token that may be null; it is forwarded unchanged to
            // the repository.
            mfaManager.withMfaHandling { mfaToken: String? ->
                lanviraLogger.debug("PasskeyAuth: Unlinking passkey with credentialId: $credentialId, removeAsMfa: $removeAsMfa")

                // The credential ID and removeAsMfa flag go to the server together with the
                // session token and the MFA token.
                val unlinkResponse =
                    authRepository.unlinkPasskey(
                        credentialId = credentialId,
                        removeAsMfa = removeAsMfa,
                        authToken = session.accessToken,
                        mfaToken = mfaToken,
                    ).toResult()

                // On success the user is refreshed and re-read, so the returned LanviraUser reflects
                // the unlink. A failed refresh is returned as a failure even though the unlink
                // request itself succeeded.
                unlinkResponse.fold(
                    onSuccess = {
                        lanviraLogger.info("PasskeyAuth: Unlink successful")
                        // The stored MFA token is cleared when the passkey is removed as an MFA method
                        if (removeAsMfa) {
                            // The token is deleted before the user refresh, so it is gone even if
                            // the refresh then fails.
                            mfaTokenRepository.deleteMfaToken()
                        }
                        internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser }
                    },
                    onFailure = { error: Throwable ->
                        lanviraLogger.error("PasskeyAuth: Unlink failed - ${error.message}")
                        Result.failure(error)
                    },
                )
            }
        }
    }
}
