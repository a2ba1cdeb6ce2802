package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.siws.GenerateSiwsMessageResponse
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.auth.siws.toInternalSiwsMessage
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    override suspend fun generateSiwsMessage(
        walletAddress: String
    ): ApiResult<InternalSiwsMessage> {
        // The body carries only the wallet address, sent as given, with AuthType.None.
        val response: ApiResult<GenerateSiwsMessageResponse> =
            ktorWrapper.postResult(
                SiwsInitResource,
                mapOf("address" to walletAddress),
                AuthType.None,
            )

        // Errors are returned unchanged. Only a successful response is mapped.
        return when (response) {
            is ApiResult.Success -> {
                val siwsMessage = response.value.toInternalSiwsMessage()
                // A body that parses but cannot be mapped is reported as a SerializationError, not
                // a Success, so callers never receive a null message.
                if (siwsMessage == null) {
                    val message =
                        "Failed to map ${GenerateSiwsMessageResponse::class.simpleName} to ${InternalSiwsMessage::class.simpleName}"
                    val exception = Throwable(message = message)
                    ApiResult.Error.SerializationError(
                        t = exception,
                        message = message,
                    )
                } else {
                    ApiResult.Success(siwsMessage)
                }
            }
            is ApiResult.Error -> response
        }
    }
}
