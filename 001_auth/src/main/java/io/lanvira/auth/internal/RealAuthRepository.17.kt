package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiAuthenticationOptionsResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.map
import io.lanvira.network.postResult
import me.tatarka.inject.annotations.Inject

// Passkey authentication options request of RealAuthRepository:
// it sends the request through the Ktor wrapper, turns failures into API results,
// and maps a successful response to the authentication options.
@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {
    override suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions> {
        val requestBody = relyingParty.toPasskeyInitRequestBody()

        // This request is sent with AuthType.None, so it carries no session credentials.
        val response: ApiResult<ApiAuthenticationOptionsResponse> = ktorWrapper.postResult(
            resource = PasskeyAuthenticateInitResource,
            body = requestBody,
            authType = AuthType.None,
        )

        // Only the nested options are converted to the native type, and any other fields of the
        // response are dropped.
        return response.map { it.options.toNative() }
    }
}
