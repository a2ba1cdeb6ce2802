package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
  /**
   * [OAuthCallbackHandler] allows us to process the callback Uri from OAuth based login requests.
   */
  private val oAuthCallbackHandler: OAuthCallbackHandler,
  /**
   * [KtorWrapper] holds our Http client
   */
  private val ktorWrapper: KtorWrapper,
  /**
   * [AuthSessionResponseDeserializer] turns raw user JSON responses into [LanviraUserResponse]s.
   */
  private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {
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
    val resource = UnlinkAccountResource(accountType.apiPath())
    val requestBody = accountType.requestBody()
    val authType = AuthType.Authorization(authToken)

    // Only a confirmed offline state stops here, before any request is sent. An unknown or
    // connected state still attempts the call.
    val connectivity = ktorWrapper.networkStateManager.current
    if (connectivity.isConfirmedDisconnected()) return ApiResult.Error.NoNetworkError

    // Reads the optional error body of a failed response and wraps it into an HttpError.
    suspend fun httpError(error: Throwable, response: HttpResponse): ApiResult<String> {
      // The error body may be missing or unparsable. That gives null, and the message then falls
      // back to the generic text.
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
          // The MFA header is added only when a token is given. Otherwise the request carries just
          // the auth headers.
          mfaToken?.let { headers { appendMfaToken(it, this) } }
          ktorWrapper.addAdditionalHeaders(this, authType)
          setBody(requestBody)
        }
        // The body is read as a raw String, so a read failure here stays separate from the user
        // mapping steps below.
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
        // This clause must stay ahead of the catch-all Exception clause, which would otherwise
        // take serialization failures too.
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

    // Errors from the request pass through unchanged. A null from the deserializer becomes a
    // SerializationError.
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
}
