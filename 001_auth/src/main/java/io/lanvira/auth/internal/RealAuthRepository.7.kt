package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {

    override suspend fun update(
        accountType: UpdateAccountType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Path and body both derive from accountType, so each account type selects its own
        // endpoint and payload.
        val networkResult: ApiResult<String> =
            ktorWrapper.postResult(
                resource = UpdateAccountResource(apiPath(accountType)),
                body = requestBody(accountType),
                authType = AuthType.Authorization(authToken),
            )

        // Deserialization runs only on success; a network error passes through both maps
        // unchanged. If either step yields null, the chain ends in a SerializationError.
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
                val transformResult: Q? = transform(value)

                transformResult?.let { ApiResult.Success(it) }
                    ?: run {
                        // Reified type names make the message specific, e.g. a null from
                        // deserializing gives "Failed to map String to LanviraUserResponse".
                        val message =
                            "Failed to map ${T::class.simpleName} to ${Q::class.simpleName}"
                        ApiResult.Error.SerializationError(
                            throwable = Throwable(message),
                            errorMessage = message,
                        )
                    }
            }
            is ApiResult.Error -> this
        }
}
