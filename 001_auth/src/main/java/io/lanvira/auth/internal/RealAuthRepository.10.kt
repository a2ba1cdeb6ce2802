package io.lanvira.auth.internal

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.siwe.GenerateSiweMessageResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siwe.toInternalSiweMessage
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.HttpExceptions
import io.lanvira.network.KtorWrapper
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.LanviraHttpErrorResponse
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(private val ktorWrapper: KtorWrapper) : AuthRepository {
  override suspend fun generateSiweMessage(
      walletAddress: String,
  ): ApiResult<InternalSiweMessage> {
    // Builds an HttpError from the response status, falling back to a fixed message when the error
    // body is absent.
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

    // Only a confirmed disconnect skips the request, so an unknown network state still attempts
    // the call.
    val response: ApiResult<GenerateSiweMessageResponse> =
        if (ktorWrapper.networkStateManager.current.isConfirmedDisconnected) {
          ApiResult.Error.NoNetworkError
        } else {
          try {
            val bodyObject = mapOf("address" to walletAddress)
            val httpResponse =
                ktorWrapper.ktorProvider.httpClient.post(
                    SiweInitResource,
                ) {
                  ktorWrapper.addAdditionalHeaders(this, AuthType.None)
                  setBody(bodyObject)
                }

            // A 2xx body that fails to decode becomes a GenericError, unlike a
            // SerializationException thrown by post, which is caught below as a
            // SerializationError.
            runCatching {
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
            // These specific catches must stay above the Exception catch, or HTTP failures would
            // lose their status code and error body.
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

    // Errors pass through unchanged, and only a success is mapped to the internal type.
    return when (response) {
      is ApiResult.Success -> {
        val internalSiweMessage = response.value.toInternalSiweMessage()

        // A null from toInternalSiweMessage means the response could not be mapped, so it is
        // reported as a SerializationError.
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
}
