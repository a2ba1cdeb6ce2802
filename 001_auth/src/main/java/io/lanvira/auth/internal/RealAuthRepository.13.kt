package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.get
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RefreshUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraHttpErrorResponse
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.map
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
  private val ktorWrapper: KtorWrapper,
  private val lanviraLogger: LanviraLogger,
  private val authSessionResponseDeserializer: AuthSessionResponseDeserializer
) : AuthRepository {


  override suspend fun refreshUser(
    authToken: String
  ): ApiResult<InternalLanviraUser> {
    // Only a confirmed disconnect skips the request; an unknown network state still attempts the
    // call.
    if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
      return ApiResult.Error.NoNetworkError
    }
    // The error body is optional; a body that can't be decoded is treated as absent.
    suspend fun HttpResponse.errorResponseBody(): LanviraHttpErrorResponse? =
      runCatching { body<LanviraHttpErrorResponse?>() }.getOrNull()

    suspend fun httpError(error: Throwable, response: HttpResponse): ApiResult.Error.HttpError {
      val body = response.errorResponseBody()
      // The message falls back to a generic text when the error body is missing or can't be
      // decoded.
      return ApiResult.Error.HttpError(
        statusCode = response.status.value,
        httpErrorResponse = body,
        error = error,
        message = body?.error ?: "Something went wrong"
      )
    }
    val networkResult: ApiResult<String> = try {
      val response = ktorWrapper.ktorProvider.httpClient.get(RefreshUserResource) {
        ktorWrapper.addAdditionalHeaders(this, AuthType.Authorization(authToken))
      }
      // The body is read as a raw string so it can be logged before the user is decoded; a failed
      // read becomes a GenericError, not a SerializationError.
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
      // These HTTP catches must stay above the Exception catch, which would otherwise take them
      // and lose the status code and error body.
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
    // Only a Success reaches these steps; the raw JSON is logged before decoding.
    return networkResult
      .map<String, RefreshUserResponse> { jsonResponse ->
        lanviraLogger.internal("users/me response:\n$jsonResponse")
        authSessionResponseDeserializer.deserializeUser(jsonResponse)
      }
      .map<RefreshUserResponse, InternalLanviraUser> { it.user.toInternalLanviraUser() }
  }
}
