/*
 * Implements the auth repository against the backend over HTTP: logging in, starting OAuth,
 * linking, updating and unlinking accounts, refreshing sessions and users, sending OTPs,
 * generating SIWE and SIWS messages and fetching passkey options. Each public method builds a
 * typed Ktor resource and a request body, using the private extension functions at the bottom of
 * the file. It then sends the request either through `ktorWrapper.postResult` or through a
 * hand-written block that checks network state, adds headers, posts and catches failures. Raw
 * results are converted in stages by `authSessionResponseDeserializer`,
 * `mapRawAuthSessionResponseToAuthSessionResponse` or `toInternal…`/`toNative` converters. A null
 * at any stage becomes an `ApiResult.Error.SerializationError`, and errors from earlier stages
 * pass through unchanged. The class holds no mutable state of its own, only its injected
 * collaborators.
 */
package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.PasskeyUnlinkRequest
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.auth.passkey.toNative
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.auth.session.RefreshUserResponse
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.SiwsLoginParams
import io.lanvira.auth.siws.toInternalSiwsMessage
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of [AuthRepository] that calls the auth backend over HTTP through
 * [KtorWrapper]. All methods are `suspend` and return [ApiResult].
 *
 * kotlin-inject builds this class through its constructor, so ktorWrapper comes from the component
 * graph.
 *
 * @param ktorWrapper the HTTP layer used for the resource requests.
 */
@Inject
internal class RealAuthRepository(
  /**
   * [KtorWrapper] holds our Http client
   */
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
  /**
   * [AuthSessionResponseDeserializer] turns raw user JSON responses into [LanviraUserResponse]s.
   */
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {
    /**
     * Both passkey subtypes get their own request builders, and every other login type shares
     * `postAuthenticate`. All three paths yield the raw response JSON as a `String` result, which
     * is then turned into a session for the login method derived from `loginType`.
     */
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        // The passkey cases must be caught here because `LoginType.requestBody()` returns an empty
        // map for them. Through the generic path their credential would not be sent.
        val authenticateResponse =
            when (loginType) {
                is LoginType.PasskeyRegistration -> authenticatePasskeyRegistration(loginType = loginType)
                is LoginType.PasskeyAuthentication -> authenticatePasskeyAuthentication(loginType = loginType)
                else -> postAuthenticate(loginType = loginType)
            }

        // `toLoginMethod` maps both `PasskeyRegistration` and `PasskeyAuthentication` to
        // `LoginMethod.Passkey`, so the session does not record which of the two passkey flows was
        // used.
        return convertAuthResponseToAuthSessionResponse(
            authResponse = authenticateResponse,
            loginMethod = loginType.toLoginMethod(),
        )
    }

    // Posts the login request and maps any failure to the matching ApiResult error.
    private suspend fun postAuthenticate(loginType: LoginType): ApiResult<String> {
        // `apiPath` supplies the path segment for the resource; for example, `LoginType.Sms` gives
        // "passwordless_sms" and `LoginType.OAuth` gives "oauth".
        val resource = AuthenticateResource(loginTypeApiPath = loginType.apiPath())
        // Example: `LoginType.Email` yields {"email": emailAddress, "code": code}, and SIWE yields
        // message, signature, chainId and the optional wallet fields.
        val body = loginType.requestBody()

        // The request is skipped only when the network state reports a confirmed disconnection;
        // any other state lets the request be attempted and fail normally.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        // The nested try separates two failures. Request failures reach the outer catch clauses. A
        // failure reading the body is caught by the inner block and becomes a `GenericError`, even
        // if it is a `SerializationException`.
        return try {
            val response = sendAuthenticateRequest(resource = resource, body = body)
            try {
                // The body is read as plain text; parsing into a session happens later in
                // `convertAuthResponseToAuthSessionResponse`, where it can log the raw JSON first.
                val jsonString: String =
                    response.body()
                ApiResult.Success(jsonString)
            } catch (decodingError: Throwable) {
                ApiResult.Error.GenericError(
                    exception = decodingError,
                    message = "The was an issue decoding the network response.",
                )
            }
        } catch (e: ClientRequestException) {
            // Ktor's `ClientRequestException` carries the failed 4xx response, so its status code
            // and optional error body end up in the `HttpError`.
            httpError(e.response, e)
        } catch (e: HttpExceptions) {
            // `HttpExceptions` also exposes the failed response and is handled the same way as
            // `ClientRequestException`.
            httpError(e.response, e)
        } catch (e: SerializationException) {
            // This clause sits before the general `Exception` catch; in the reverse order,
            // serialization problems would be reported as `GenericError`.
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            // Remaining exceptions become `GenericError`. Throwables that are not `Exception`
            // subclasses are not caught here and propagate to the caller.
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Posts through the Ktor resources plugin, so the URL comes from the resource object. It sends
     * with `AuthType.None`, since login happens before the caller has a token.
     */
    private suspend fun sendAuthenticateRequest(
        resource: AuthenticateResource,
        body: Map<String, String>,
    ): HttpResponse =
        ktorWrapper.ktorProvider.httpClient
            .post(resource) {
                // Headers are added to the request builder before the body is set; with
                // `AuthType.None` no token is handed to `addAdditionalHeaders`.
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }

    /**
     * Builds an `HttpError` from the response status and the decoded error body if there is one.
     * Example: a 400 response whose body cannot be decoded gives code 400, data null and message
     * "Something went wrong".
     */
    private suspend fun httpError(
        response: HttpResponse,
        cause: Throwable,
    ): ApiResult.Error.HttpError {
        val responseBody =
            try {
                // Decoding is attempted as a nullable type, and any failure yields null. A broken
                // error body therefore cannot replace the HTTP error being reported.
                response.body<LanviraHttpErrorResponse?>()
            } catch (_: Throwable) {
                null
            }
        // The server's `error` text is preferred as the message; the fixed text is used when the
        // body or its `error` is missing.
        val errorMessage = responseBody?.error ?: "Something went wrong"
        return ApiResult.Error.HttpError(
            code = response.status.value,
            data = responseBody,
            error = cause,
            message = errorMessage,
        )
    }

    /**
     * Registers a new passkey without a token, posting the credential and relying party to
     * `PasskeyRegisterResource`. On success it returns the raw JSON string, which `authenticate`
     * converts into a session just like other logins.
     */
    private suspend fun authenticatePasskeyRegistration(
        loginType: LoginType.PasskeyRegistration,
    ): ApiResult<String> {
        // The body is built before the network check, so `toApiFormat` runs even when the request
        // is then skipped as offline.
        val body = PasskeyRegisterRequest(loginType.credential.toApiFormat(), loginType.relyingParty)

        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val response = ktorWrapper.ktorProvider.httpClient.post(PasskeyRegisterResource) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }

            // `runCatching` plus `fold` does the same job as the inner try in `postAuthenticate`:
            // a body that cannot be read as text becomes a `GenericError`, not an HTTP error.
            runCatching { response.body<String>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = { ApiResult.Error.GenericError(it, "The was an issue decoding the network response.") },
            )
        } catch (e: ClientRequestException) {
            // The error body is optional; if it can't be read, a generic message is used
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The positional arguments are code, data, error and message, in the same order as the
            // named ones in `httpError`.
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            // `HttpExceptions` is handled exactly like `ClientRequestException` above; the two
            // clauses differ only in the exception type.
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Posts the passkey credential, challenge and relying party and maps the response
     * or any failure to an ApiResult.
     */
    private suspend fun authenticatePasskeyAuthentication(
        loginType: LoginType.PasskeyAuthentication,
    ): ApiResult<String> {
        // Here the network check runs before the resource and body are built, unlike
        // `postAuthenticate` and `authenticatePasskeyRegistration`.
        val networkState = ktorWrapper.networkStateManager.current
        if (networkState.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        // `apiPath()` gives "passkeys", so passkey sign-in posts to `AuthenticateResource` like
        // the other login types, while registration uses `PasskeyRegisterResource`.
        val route = AuthenticateResource(loginType.apiPath())

        // Unlike registration, this body also carries the challenge, next to the converted
        // credential and the relying party.
        val body = PasskeyAuthenticateRequest(
            loginType.credential.toApiFormat(),
            loginType.challenge,
            loginType.relyingParty,
        )

        return try {
            val response = httpClient.post(route) {
                ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                setBody(body)
            }
            // `getOrElse` is inline, so the `return` inside it leaves
            // `authenticatePasskeyAuthentication` directly with a `GenericError`, and the
            // `Success` line below is skipped.
            val bodyString = runCatching { response.body<String>() }
                .getOrElse { e ->
                    return ApiResult.Error.GenericError(e, "The was an issue decoding the network response.")
                }
            ApiResult.Success(bodyString)
        } catch (e: ClientRequestException) {
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: HttpExceptions) {
            val errorResponse = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorResponse,
                e,
                errorResponse?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Generates an OAuth URL for the specified provider, optionally authenticated with a token.
     *
     * @param oAuthInitRequest The request object containing the OAuth provider details.
     * @param authToken Optional authentication token for the request, can be null.
     * @return The result encapsulating the OAuth initialization response, which includes the generated URL.
     */
    override suspend fun generateOAuthUrl(
        oAuthInitRequest: OAuthInitRequest,
        authToken: String?
    ): ApiResult<OAuthInitResponse> {
        // The provider is sent as a lowercase string from `toRequestBody`, for example
        // `OAuthProvider.Discord` → "discord", together with the redirect URI, code challenge and
        // state code.
        val body = mapOf(
            "provider" to oAuthInitRequest.provider.toRequestBody(),
            "redirect_to" to oAuthInitRequest.redirectUri,
            "code_challenge" to oAuthInitRequest.codeChallenge,
            "state_code" to oAuthInitRequest.stateCode
        )
        // With a token the request is sent with `Authorization`; with null it is sent with
        // `AuthType.None`. The same call therefore serves callers with or without a session.
        val authType: AuthType = if (authToken != null) {
            AuthType.Authorization(authToken)
        } else {
            AuthType.None
        }

        // The check comes after the body and auth type are built, but before any request is made.
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        val httpClient = ktorWrapper.ktorProvider.httpClient
        return try {
            val response = httpClient.post(OauthInitResource) {
                ktorWrapper.addAdditionalHeaders(this, authType)
                setBody(body)
            }
            // The body is decoded straight into `OAuthInitResponse` with no later mapping step, so
            // a response of the wrong shape shows up here as a `GenericError`.
            runCatching { response.body<OAuthInitResponse>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
                }
            )
        } catch (e: ClientRequestException) {
            // Try to decode Lanvira's error payload; fall back to a generic message
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            // The HTTP error is built inline with the same fallback as the other methods;
            // `errorBody` is null when the error payload cannot be decoded.
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong"
            )
        } catch (e: HttpExceptions) {
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong"
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }

    /**
     * Returns the updated user after linking, using the caller's token. The raw JSON goes through
     * two `map` stages, and each one turns a null into a `SerializationError` naming the two types
     * involved.
     */
    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Passkeys have their own linking flow; every other type is posted to the link endpoint.
        val linkResponse = if (linkType is LinkType.Passkey) {
            // The passkey branch posts a `PasskeyRegisterRequest` built from the credential.
            // `LinkType.Passkey` would otherwise send the empty map from `requestBody()`.
            linkPasskey(linkType, authToken)
        } else {
            // Explicit type arguments pin the resource, body and response types; the response is
            // kept as `String` so it can be deserialized by the maps below.
            ktorWrapper.postResult<LinkAccountResource, Map<String, String>, String>(
                LinkAccountResource(linkType.apiPath()),
                linkType.requestBody(),
                AuthType.Authorization(authToken),
            )
        }

        // Example: if `deserializeRawUser` returns null, the result is `SerializationError`
        // "Failed to map String to LanviraUserResponse", and the second map passes that error
        // through.
        return linkResponse
            .map {
                authSessionResponseDeserializer.deserializeRawUser(it)
            }
            .map {
                it.toInternalLanviraUser()
            }
    }

    // Registers the passkey credential with the account authorized by the given token.
    private suspend fun linkPasskey(
        linkType: LinkType.Passkey,
        authToken: String
    ): ApiResult<String> {
        // Linking reuses the registration request type. It differs from
        // `authenticatePasskeyRegistration` only in the target resource and in sending
        // `Authorization` with the token.
        val requestBody = PasskeyRegisterRequest(
            authenticatorResponse = linkType.credential.toApiFormat(),
            relyingParty = linkType.relyingParty
        )
        return ktorWrapper.postResult<PasskeyLinkResource, PasskeyRegisterRequest, String>(
            resource = PasskeyLinkResource,
            body = requestBody,
            authType = AuthType.Authorization(authToken)
        )
    }

    /**
     * Changes an email address or phone number for the authorized account and returns the user
     * parsed from the response. No OTP is sent by this method itself.
     */
    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // The `UpdateAccountType` body keys are given as they stand: email uses
        // oldAddress/newAddress/code, and SMS uses old_phone_number/new_phone_number/code.
        val networkResult: ApiResult<String> =
            ktorWrapper.postResult(
                resource = UpdateAccountResource(accountType.apiPath()),
                body = accountType.requestBody(),
                authType = AuthType.Authorization(authToken),
            )

        // Explicit type arguments fix `T` and `Q` for `map`, and `map` prints those two type names
        // in its error message when a stage yields null.
        return networkResult
            .map<String, LanviraUserResponse> { jsonResponse ->
                authSessionResponseDeserializer.deserializeRawUser(jsonResponse)
            }
            .map<LanviraUserResponse, InternalLanviraUser> { it.toInternalLanviraUser() }
    }

    // Applies the transform to a successful value; a null result becomes a serialization error.
    private inline fun <reified T, reified Q> ApiResult<T>.map(transform: (T) -> Q?): ApiResult<Q> =
        when (this) {
            is ApiResult.Success -> {
                // The transform may return null to signal a failed conversion; errors are never
                // passed to it, because the `Error` branch returns the receiver unchanged.
                val transformResult: Q? = transform(value)

                transformResult?.let { ApiResult.Success(it) }
                    ?: run {
                        // Reified type names make the message specific, e.g. a null from
                        // deserializing gives "Failed to map String to LanviraUserResponse".
                        val message =
                            "Failed to map ${T::class.simpleName} to ${Q::class.simpleName}"
                        // A new `Throwable` is created only to carry the message, since the
                        // failure has no exception of its own.
                        ApiResult.Error.SerializationError(
                            throwable = Throwable(message),
                            errorMessage = message,
                        )
                    }
            }
            is ApiResult.Error -> this
        }

  /**
   * Runs the unlink flow for the given [accountType]. Returns a `NoNetworkError` when the device
   * is confirmed to be offline, otherwise posts the unlink request and maps the returned user
   * into an [InternalLanviraUser].
   */
  override suspend fun unlink(
    accountType: UnlinkAccountType,
    authToken: String,
    mfaToken: String?,
  ): ApiResult<InternalLanviraUser> {
    // Resource, body and auth type are built first; `apiPath` and `requestBody` together pick, for
    // example, "passwordless" with {"address": email} for an email unlink.
    val resource = UnlinkAccountResource(accountType.apiPath())
    val requestBody = accountType.requestBody()
    val authType = AuthType.Authorization(authToken)

    // On a confirmed disconnect, the function returns before the local helper is defined or any
    // request is sent.
    val connectivity = ktorWrapper.networkStateManager.current
    if (connectivity.isConfirmedDisconnected) return ApiResult.Error.NoNetworkError

    // Reads the optional error body of a failed response and wraps it into an HttpError.
    suspend fun httpError(error: Throwable, response: HttpResponse): ApiResult<String> {
      val errorBody = runCatching { response.body<LanviraHttpErrorResponse?>() }.getOrNull()
      return ApiResult.Error.HttpError(
        response.status.value,
        errorBody,
        error,
        errorBody?.error ?: "Something went wrong",
      )
    }

    val client = ktorWrapper.ktorProvider.httpClient
    val rawResponseResult: ApiResult<String> =
      try {
        val response = client.post(resource) {
          // The MFA token header is appended only when `mfaToken` is non-null, and before
          // `addAdditionalHeaders` runs on the same builder.
          mfaToken?.let { headers { append("lanvira-mfa-token", it) } }
          ktorWrapper.addAdditionalHeaders(this, authType)
          setBody(requestBody)
        }
        // A body that cannot be read as text becomes a `GenericError`; it does not fall into the
        // catch clauses below.
        runCatching { response.body<String>() }.fold(
          onSuccess = { ApiResult.Success(it) },
          onFailure = {
            ApiResult.Error.GenericError(it, "The was an issue decoding the network response.")
          },
        )
      } catch (e: ClientRequestException) {
        httpError(e, e.response)
      } catch (e: HttpExceptions) {
        httpError(e, e.response)
      } catch (e: SerializationException) {
        ApiResult.Error.SerializationError(
          e,
          "Something went wrong while serializing the response",
        )
      } catch (e: Exception) {
        ApiResult.Error.GenericError(
          e,
          "Something went wrong",
        )
      }

    // The first mapping stage is written out by hand but produces the same message the `map`
    // helper would: "Failed to map String to LanviraUserResponse".
    val rawUserResult: ApiResult<LanviraUserResponse> =
      when (rawResponseResult) {
        is ApiResult.Success -> {
          val rawUser = authSessionResponseDeserializer.deserializeRawUser(rawResponseResult.value)
          if (rawUser == null) {
            val message =
              "Failed to map ${String::class.simpleName} to ${LanviraUserResponse::class.simpleName}"
            ApiResult.Error.SerializationError(Throwable(message), message)
          } else {
            ApiResult.Success(rawUser)
          }
        }
        is ApiResult.Error -> rawResponseResult
      }

    // Second mapping stage: a LanviraUserResponse that cannot be converted yields a
    // SerializationError rather than a null user.
    return when (rawUserResult) {
      is ApiResult.Success -> {
        // `toInternalLanviraUser` may return null, which is handled below instead of being wrapped
        // as a successful null.
        val user = rawUserResult.value.toInternalLanviraUser()
        if (user == null) {
          val message =
            "Failed to map ${LanviraUserResponse::class.simpleName} to ${InternalLanviraUser::class.simpleName}"
          ApiResult.Error.SerializationError(Throwable(message), message)
        } else {
          ApiResult.Success(user)
        }
      }
      is ApiResult.Error -> rawUserResult
    }
  }

    /**
     * Removes a passkey credential from the authorized account and returns the updated user.
     * `removeAsMfa` is forwarded unchanged in the request body.
     */
    override suspend fun unlinkPasskey(
        credentialId: String,
        removeAsMfa: Boolean,
        authToken: String,
        mfaToken: String?,
    ): ApiResult<InternalLanviraUser> {
        // Reads the error body if possible and wraps it together with the status into an HTTP error.
        suspend fun handleHttpException(exception: Throwable, response: HttpResponse): ApiResult<String> {
            // A response body that cannot be decoded becomes null, so the status code is still
            // reported.
            val errorResponse = runCatching { response.body<LanviraHttpErrorResponse?>() }.getOrNull()

            return ApiResult.Error.HttpError(
                response.status.value,
                errorResponse,
                exception,
                errorResponse?.error ?: "Something went wrong",
            )
        }

        // The offline case is assigned, not returned, so `NoNetworkError` flows through both `map`
        // calls below, which pass errors through unchanged.
        val result: ApiResult<String> =
            if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
                ApiResult.Error.NoNetworkError
            } else {
                try {
                    val client = ktorWrapper.ktorProvider.httpClient
                    // The literal "passkeys" stands in for an `apiPath` because
                    // `UnlinkAccountType` has no passkey case.
                    val response = client.post(UnlinkAccountResource("passkeys")) {
                        mfaToken?.let {
                            headers { append("lanvira-mfa-token", it) }
                        }
                        ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
                        setBody(
                            PasskeyUnlinkRequest(
                                credentialId = credentialId,
                                removeAsMfa = removeAsMfa,
                            )
                        )
                    }

                    // Only reading the body is wrapped here; exceptions from the post itself reach
                    // the catch clauses below.
                    val receiveResult = runCatching {
                        response.body<String>()
                    }

                    receiveResult.fold(
                        onSuccess = {
                            ApiResult.Success(it)
                        },
                        onFailure = {
                            ApiResult.Error.GenericError(
                                it,
                                "The was an issue decoding the network response.",
                            )
                        },
                    )
                } catch (e: ClientRequestException) {
                    handleHttpException(e, e.response)
                } catch (e: HttpExceptions) {
                    handleHttpException(e, e.response)
                } catch (e: SerializationException) {
                    ApiResult.Error.SerializationError(
                        e,
                        "Something went wrong while serializing the response",
                    )
                } catch (e: Exception) {
                    ApiResult.Error.GenericError(e, "Something went wrong")
                }
            }

        // The two-stage conversion matches `link` and `update`: raw JSON to `LanviraUserResponse`,
        // then to `InternalLanviraUser`, with a null at either stage becoming a
        // `SerializationError`.
        return result.map { jsonResponse ->
            authSessionResponseDeserializer.deserializeRawUser(jsonResponse)
        }.map { response ->
            response.toInternalLanviraUser()
        }
    }

  /**
   * Asks the backend for a SIWE message for the wallet address, with no token, and converts the
   * decoded response with `toInternalSiweMessage`.
   */
  override suspend fun generateSiweMessage(
      walletAddress: String,
  ): ApiResult<InternalSiweMessage> {
    // This local helper is typed for `GenerateSiweMessageResponse` results, so it can serve as a
    // branch of the `response` expression.
    suspend fun processHttpException(
        response: HttpResponse,
        throwable: Throwable,
    ): ApiResult<GenerateSiweMessageResponse> {
      // An error body that can't be decoded is treated as absent
      val httpErrorResponse =
          runCatching {
                response.body<LanviraHttpErrorResponse?>()
              }
              .getOrNull()

      return ApiResult.Error.HttpError(
          response.status.value,
          httpErrorResponse,
          throwable,
          httpErrorResponse?.error
              ?: "Something went wrong",
      )
    }

    val response: ApiResult<GenerateSiweMessageResponse> =
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
          ApiResult.Error.NoNetworkError
        } else {
          try {
            // The body carries only the wallet address under "address", the same shape
            // `generateSiwsMessage` sends.
            val bodyObject = mapOf("address" to walletAddress)
            val httpResponse =
                ktorWrapper.ktorProvider.httpClient.post(
                    SiweInitResource,
                ) {
                  ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                  setBody(bodyObject)
                }

            runCatching {
                  // The response is decoded directly into `GenerateSiweMessageResponse`, so a body
                  // of the wrong shape becomes a `GenericError` here, before the mapping step.
                  httpResponse.body<GenerateSiweMessageResponse>()
                }
                .fold(
                    onSuccess = { value -> ApiResult.Success(value) },
                    onFailure = { throwable ->
                      ApiResult.Error.GenericError(
                          throwable,
                          "The was an issue decoding the network response.",
                      )
                    },
                )
          } catch (e: ClientRequestException) {
            processHttpException(e.response, e)
          } catch (e: HttpExceptions) {
            processHttpException(e.response, e)
          } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(
                e,
                "Something went wrong while serializing the response",
            )
          } catch (e: Exception) {
            ApiResult.Error.GenericError(
                e,
                "Something went wrong",
            )
          }
        }

    // A failed conversion yields "Failed to map GenerateSiweMessageResponse to
    // InternalSiweMessage"; errors from the request are returned as they are.
    return when (response) {
      is ApiResult.Success -> {
        val internalSiweMessage = response.value.toInternalSiweMessage()

        if (internalSiweMessage == null) {
          val errorMessage =
              "Failed to map ${GenerateSiweMessageResponse::class.simpleName} to ${InternalSiweMessage::class.simpleName}"
          ApiResult.Error.SerializationError(
              Throwable(errorMessage),
              errorMessage,
          )
        } else {
          ApiResult.Success(internalSiweMessage)
        }
      }
      is ApiResult.Error -> response
    }
  }

    /**
     * The SIWS counterpart of `generateSiweMessage`: it sends the same address body through
     * `postResult`, not a hand-written request, and maps with `toInternalSiwsMessage`.
     */
    override suspend fun generateSiwsMessage(
        walletAddress: String
    ): ApiResult<InternalSiwsMessage> {
        val response: ApiResult<GenerateSiwsMessageResponse> =
            ktorWrapper.postResult(
                SiwsInitResource,
                mapOf("address" to walletAddress),
                AuthType.None,
            )

        return when (response) {
            is ApiResult.Success -> {
                // A null from `toInternalSiwsMessage` is reported as a `SerializationError` naming
                // `GenerateSiwsMessageResponse` and `InternalSiwsMessage`.
                val siwsMessage = response.value.toInternalSiwsMessage()
                if (siwsMessage == null) {
                    val message =
                        "Failed to map ${GenerateSiwsMessageResponse::class.simpleName} to ${InternalSiwsMessage::class.simpleName}"
                    val exception = Throwable(message = message)
                    ApiResult.Error.SerializationError(
                        throwable = exception,
                        errorMessage = message,
                    )
                } else {
                    ApiResult.Success(siwsMessage)
                }
            }
            is ApiResult.Error -> response
        }
    }

    /**
     * Refresh the session tokens using the refresh token.
     */
    override suspend fun refreshSession(
        authToken: String,
        refreshToken: String,
        currentLoginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        // Yields NoNetworkError without a request when the device is known to be offline.
        val refreshResponse: ApiResult<String> = ktorWrapper.postResult(
            RefreshSessionResource,
            mapOf("refresh_token" to refreshToken),
            AuthType.Authorization(authToken),
        )
        // The login method comes from the caller, not from a `LoginType` as in `authenticate`, and
        // is passed unchanged into the session mapping.
        return convertAuthResponseToAuthSessionResponse(refreshResponse, currentLoginMethod)
    }

  /**
   * Fetches the current user with a GET that has no body. Unlike `link`, `update` and `unlink`,
   * the JSON is parsed with `deserializeUser` into a `RefreshUserResponse`, whose `user` field is
   * then converted.
   */
  override suspend fun refreshUser(
    authToken: String
  ): ApiResult<InternalLanviraUser> {
    // This check returns before the local helpers are declared, so offline calls do no further
    // work.
    if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
      return ApiResult.Error.NoNetworkError
    }
    // The error body is optional; a body that can't be decoded is treated as absent.
    suspend fun HttpResponse.errorResponseBody(): LanviraHttpErrorResponse? =
      runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

    // The local helper uses the `errorResponseBody` extension above, so a failed error-body decode
    // gives data null and the fallback message.
    suspend fun httpError(error: Throwable, response: HttpResponse): ApiResult.Error.HttpError {
      val body = response.errorResponseBody()
      return ApiResult.Error.HttpError(
        code = response.status.value,
        data = body,
        error = error,
        message = body?.error ?: "Something went wrong"
      )
    }
    val networkResult: ApiResult<String> = try {
      // The request uses `get` instead of `post`, and only the authorization header is added.
      val response = ktorWrapper.ktorProvider.httpClient.get(RefreshUserResource) {
        ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
      }
      runCatching { response.body<String>() }.fold(
        onSuccess = { ApiResult.Success(it) },

        onFailure = { throwable ->
          ApiResult.Error.GenericError(
            throwable,
            "The was an issue decoding the network response."
          )
        }
      )
    } catch (throwable: ClientRequestException) {
      httpError(throwable, throwable.response)
    } catch (throwable: HttpExceptions) {
      httpError(throwable, throwable.response)
    } catch (throwable: SerializationException) {
      ApiResult.Error.SerializationError(
        throwable,
        "Something went wrong while serializing the response"
      )
    } catch (throwable: Exception) {
      ApiResult.Error.GenericError(
        throwable,
        "Something went wrong"
      )
    }
    // The first stage logs the full raw user JSON through `lanviraLogger.internal` before
    // deserializing it.
    return networkResult
      .map<String, RefreshUserResponse> { jsonResponse ->
        lanviraLogger.internal("users/me response:\n$jsonResponse")
        // A null from `deserializeUser` becomes "Failed to map String to RefreshUserResponse", and
        // the next stage passes that error on.
        authSessionResponseDeserializer.deserializeUser(jsonResponse)
      }
      .map<RefreshUserResponse, InternalLanviraUser> { it.user.toInternalLanviraUser() }
  }

    /**
     * Turns a raw authenticate API result into an auth session response, deserializing the
     * JSON and then mapping it, passing errors through unchanged.
     */
    private fun convertAuthResponseToAuthSessionResponse(
        authResponse: ApiResult<String>,
        loginMethod: LoginMethod,
    ): ApiResult<AuthSessionResponse> {
        // Non-suspending two-stage conversion. The inner `when` turns the JSON string into a
        // `RawAuthSessionResponse`, and the outer one maps that into an `AuthSessionResponse` for
        // `loginMethod`. Errors from either stage skip the rest.
        return when (val deserializedResponse =
            when (authResponse) {
                is ApiResult.Success -> {
                    val jsonResponse = authResponse.value
                    // The raw JSON is logged before parsing, so it is in the log even when
                    // deserialization fails.
                    lanviraLogger.internal("Authenticate API raw JSON response:\n$jsonResponse")
                    // A null from `deserialize` becomes the error "Failed to map String to
                    // RawAuthSessionResponse".
                    authSessionResponseDeserializer.deserialize(jsonResponse)?.let {
                        ApiResult.Success(it)
                    }
                        ?: run {
                            val message =
                                "Failed to map ${String::class.simpleName} to ${RawAuthSessionResponse::class.simpleName}"
                            ApiResult.Error.SerializationError(
                                throwable = Throwable(message),
                                errorMessage = message,
                            )
                        }
                }
                is ApiResult.Error -> authResponse
            }) {
            is ApiResult.Success -> {
                val rawResponse = deserializedResponse.value
                // This second log shows the parsed object, which the raw-JSON log above does not.
                lanviraLogger.internal("Authenticate API response: $rawResponse")
                // The injected mapper is invoked like a function with the raw response and the
                // login method. A null result gives "Failed to map RawAuthSessionResponse to
                // AuthSessionResponse".
                mapRawAuthSessionResponseToAuthSessionResponse(rawResponse, loginMethod)?.let {
                    ApiResult.Success(it)
                }
                    ?: run {
                        val message =
                            "Failed to map ${RawAuthSessionResponse::class.simpleName} to ${AuthSessionResponse::class.simpleName}"
                        ApiResult.Error.SerializationError(
                            throwable = Throwable(message),
                            errorMessage = message,
                        )
                    }
            }
            is ApiResult.Error -> deserializedResponse
        }
    }

    /**
     * Asks the backend to send a one-time code by email or SMS, without a token. Success depends
     * both on the HTTP call and on the `success` flag of the decoded `OtpInitResponse`.
     */
    override suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit> {
        // Example: `OtpRequestType.Phone` selects "passwordless_sms", and the body below becomes
        // {"phoneNumber": phone}.
        val resource = SendOtpResource(otpRequestType.apiPath())
        val requestBody: Map<String, String> = otpRequestType.requestBody()
        // The `if` expression assigns `NoNetworkError` instead of returning, so it reaches the
        // final `when`, which passes errors through.
        val sendOtpResponse: ApiResult<OtpInitResponse> = if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
            ApiResult.Error.NoNetworkError
        } else {
            try {
                ktorWrapper.ktorProvider.httpClient.post(resource) {
                    ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                    setBody(requestBody)
                }.runCatching {
                    body<OtpInitResponse>()
                }.fold(
                    onSuccess = { ApiResult.Success(it) },
                    onFailure = {
                        ApiResult.Error.GenericError(
                            message = "The was an issue" +
                                " decoding the network response.",
                            exception = it,
                        )
                    },
                )
            } catch(e: ClientRequestException) {
                // An error body that cannot be decoded is treated as absent
                val errorResponse: LanviraHttpErrorResponse? = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                // HTTP failures keep the status code and the optional server error text, the same
                // as in the other request methods.
                ApiResult.Error.HttpError(
                    code = e.response.status.value,
                    data = errorResponse,
                    error = e,
                    message = errorResponse?.error ?: "Something went wrong",
                )
            } catch(e: HttpExceptions) {
                val errorResponse: LanviraHttpErrorResponse? = e.response.runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()
                ApiResult.Error.HttpError(
                    code = e.response.status.value,
                    data = errorResponse,
                    error = e,
                    message = errorResponse?.error ?: "Something went wrong",
                )
            } catch(e: SerializationException) {
                ApiResult.Error.SerializationError(
                    throwable = e,
                    errorMessage = "Something went wrong while serializing the response",
                )
            } catch(e: Exception) {
                ApiResult.Error.GenericError(
                    exception = e,
                    message = "Something went wrong",
                )
            }
        }

        // A successful HTTP call can still fail here. A decoded `OtpInitResponse` with `success`
        // false becomes a `GenericError` "Error sending OTP." wrapping an
        // `AuthenticationException`.
        return when (sendOtpResponse) {
            is ApiResult.Error -> sendOtpResponse
            is ApiResult.Success -> if (sendOtpResponse.value.success) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error.GenericError(message = "Error sending OTP.", exception = AuthenticationException("Error sending OTP."))
            }
        }
    }

    /**
     * Requests passkey registration options for a relying party without a token. The options
     * inside the response are then converted with `toNative`.
     */
    override suspend fun generatePasskeySignupOptions(
        relyingParty: String,
    ): ApiResult<RegistrationOptions> {
        // Example: relyingParty "app" becomes {"relying_party": "app"}.
        val initRequestBody: Map<String, String> = relyingParty.toPasskeyInitRequestBody()
        val rawResult: ApiResult<ApiRegistrationOptionsResponse> =
            ktorWrapper.postResult(
                resource = PasskeyRegisterInitResource,
                body = initRequestBody,
                authType = AuthType.None,
            )

        // Transform raw response type to internal domain type
        return when (rawResult) {
            is ApiResult.Success -> {
                // The `map` helper is not used here, but a null from `toNative` gives the same
                // kind of message: "Failed to map ApiRegistrationOptionsResponse to
                // RegistrationOptions".
                val transformedValue: RegistrationOptions? = rawResult.value.options.toNative()

                if (transformedValue == null) {
                    val errorMessage = "Failed to map ${ApiRegistrationOptionsResponse::class.simpleName} to ${RegistrationOptions::class.simpleName}"
                    ApiResult.Error.SerializationError(
                        Throwable(errorMessage),
                        errorMessage,
                    )
                } else {
                    ApiResult.Success(value = transformedValue)
                }
            }
            is ApiResult.Error -> {
                rawResult
            }
        }
    }

    // Sends the request through the Ktor wrapper, turns failures into API results,
    // and maps a successful response to the authentication options.
    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        // Authentication options use the same relying-party body as signup, but are posted to
        // `PasskeyAuthenticateInitResource`.
        val requestBody = relyingParty.toPasskeyInitRequestBody()

        val response: ApiResult<ApiAuthenticationOptionsResponse> = ktorWrapper.postResult(
            resource = PasskeyAuthenticateInitResource,
            body = requestBody,
            authType = AuthType.None,
        )

        // Here `map` infers `T` as `ApiAuthenticationOptionsResponse` and `Q` as
        // `AuthenticationOptions`, so a null from `toNative` reports those two names.
        return response.map { it.options.toNative() }
    }

    /**
     * Same request body as the signup options, but sent to `PasskeyLinkInitResource` with
     * `Authorization`, because linking acts on an existing account.
     */
    override suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String,
    ): ApiResult<RegistrationOptions> {
        val response: ApiResult<ApiRegistrationOptionsResponse> = ktorWrapper.postResult(
            resource = PasskeyLinkInitResource,
            body = relyingParty.toPasskeyInitRequestBody(),
            authType = AuthType.Authorization(authToken),
        )
        // A null mapping result is reported by map as a serialization error.
        return response.map { it.options.toNative() }
    }
}

/**
 * This `when` is an expression with no `else`, so it must cover every `LoginType` subtype; adding
 * a subtype requires adding a branch here.
 */
internal fun LoginType.toLoginMethod(): LoginMethod =
    when (this) {
        is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
        is LoginType.Sms -> LoginMethod.Sms
        is LoginType.Email -> LoginMethod.Email
        is LoginType.Siwe -> LoginMethod.Siwe
        is LoginType.Siws -> LoginMethod.Siws
        is LoginType.OAuth -> LoginMethod.Oauth
        is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
        is LoginType.PasskeyRegistration -> LoginMethod.Passkey
    }

/**
 * Both passkey types map to "passkeys". Only `PasskeyAuthentication` uses the result, since
 * registration posts to its own resource.
 */
private fun LoginType.apiPath(): String =
    when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.Siws -> "siws"
        is LoginType.OAuth -> "oauth"
        is LoginType.PasskeyAuthentication -> "passkeys"
        is LoginType.PasskeyRegistration -> "passkeys"
    }

/**
 * Maps account-update types to API endpoint paths.
 */
private fun UpdateAccountType.apiPath(): String =
    when (this) {
        is UpdateAccountType.Email -> "passwordless"
        is UpdateAccountType.Sms -> "passwordless_sms"
    }

/**
 * There is no passkey case; `unlinkPasskey` supplies the "passkeys" segment itself.
 */
private fun UnlinkAccountType.apiPath(): String =
    when (this) {
        is UnlinkAccountType.Email -> "passwordless"
        is UnlinkAccountType.Sms -> "passwordless_sms"
        is UnlinkAccountType.Siwe -> "siwe"
        is UnlinkAccountType.Siws -> "siws"
        is UnlinkAccountType.OAuth -> "oauth"
    }

/**
 * The passkey cases return an empty map because `PasskeyRegisterRequest` and
 * `PasskeyAuthenticateRequest` carry their data instead.
 */
private fun LoginType.requestBody(): Map<String, String> =
    when (this) {
        is LoginType.CustomAccessToken -> mapOf("token" to token)
        is LoginType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LoginType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LoginType.Siwe -> params.toRequestBody()
        is LoginType.Siws -> params.toSiwsRequestBody()
        is LoginType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
        )

        is LoginType.PasskeyAuthentication,
        is LoginType.PasskeyRegistration,
        -> emptyMap()
    }

/**
 * Converts account-update types to API request body.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UpdateAccountType.Email ->
            mapOf("oldAddress" to oldEmail, "newAddress" to newEmail, "code" to code)
        is UpdateAccountType.Sms ->
            mapOf("old_phone_number" to oldPhoneNumber, "new_phone_number" to newPhoneNumber, "code" to code)
    }

/**
 * Email, SIWE and SIWS unlink all use the key "address", and OAuth sends the subject with the
 * lowercase provider string.
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> =
    when (this) {
        is UnlinkAccountType.Email -> mapOf("address" to email)
        is UnlinkAccountType.Sms -> mapOf("phoneNumber" to phoneNumber)
        is UnlinkAccountType.Siwe -> mapOf("address" to address)
        is UnlinkAccountType.Siws -> mapOf("address" to address)
        is UnlinkAccountType.OAuth -> mapOf(
            "subject" to subject,
            "provider" to oAuthProvider.toRequestBody(),
        )
    }

/**
 * Uses the same path segments as email and SMS login, "passwordless" and "passwordless_sms".
 */
private fun OtpRequestType.apiPath(): String =
    when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }

/**
 * The phone body key is "phoneNumber", matching SMS login; the email body key is "email", matching
 * email login.
 */
private fun OtpRequestType.requestBody(): Map<String, String> =
    when (this) {
        is OtpRequestType.Email -> mapOf("email" to email)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to phone)
    }

/**
 * Optional fields are added only when non-null. With both `walletClientType` and `connectorType`
 * null, the map has exactly message, signature and chainId.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> =
    buildMap {
        put("message", message)
        put("signature", signature)
        put("chainId", chainId)
        // `walletClientType` is sent as its `toString()` text, while `connectorType` is put in as
        // it is.
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Same as the SIWE body without chainId; the optional wallet fields follow the same rule of being
 * added only when non-null.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> =
    buildMap {
        put("message", message)
        put("signature", signature)
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Produces the lowercase provider string used both by OAuth init and by OAuth unlink bodies.
 */
private fun OAuthProvider.toRequestBody(): String =
    when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
    }

/**
 * Shared by the signup, authentication and link option requests; it wraps the relying party in a
 * one-entry map under "relying_party".
 */
internal fun String.toPasskeyInitRequestBody(): Map<String, String> = mapOf("relying_party" to this)

/**
 * The same segments as `LoginType.apiPath`. `Passkey` maps to "passkeys" here, but `link` sends
 * passkeys to `PasskeyLinkResource` instead.
 */
private fun LinkType.apiPath(): String =
    when (this) {
        is LinkType.Sms -> "passwordless_sms"
        is LinkType.Email -> "passwordless"
        is LinkType.Siwe -> "siwe"
        is LinkType.Siws -> "siws"
        is LinkType.Passkey -> "passkeys"
        is LinkType.OAuth -> "oauth"
    }

/**
 * The SMS, email, SIWE, SIWS and OAuth bodies match the login bodies for the same type. `Passkey`
 * gets an empty map because `linkPasskey` sends its own request.
 */
private fun LinkType.requestBody(): Map<String, String> =
    when (this) {
        is LinkType.Sms -> mapOf("phoneNumber" to phoneNumber, "code" to code)
        is LinkType.Email -> mapOf("email" to emailAddress, "code" to code)
        is LinkType.Siwe -> params.toRequestBody()
        is LinkType.Siws -> params.toSiwsRequestBody()
        is LinkType.OAuth -> mapOf(
            "authorization_code" to authorizationCode,
            "code_verifier" to codeVerifier,
            "state_code" to stateCode,
        )

        is LinkType.Passkey -> emptyMap()
    }
