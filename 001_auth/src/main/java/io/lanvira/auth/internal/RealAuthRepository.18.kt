package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.passkey.ApiRegistrationOptionsResponse
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.passkey.toNative
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.map
import io.lanvira.network.postResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    /**
     * Converts the server's passkey link options into native RegistrationOptions, returning an
     * ApiResult rather than a bare value.
     */
    override suspend fun generatePasskeyLinkOptions(
        relyingParty: String,
        authToken: String,
    ): ApiResult<RegistrationOptions> {
        // The caller's auth token authorizes this request, and the relying party is the only
        // request body content.
        val response: ApiResult<ApiRegistrationOptionsResponse> = ktorWrapper.postResult(
            resource = PasskeyLinkInitResource,
            body = relyingParty.toPasskeyInitRequestBody(),
            authType = AuthType.Authorization(authToken),
        )
        // A null mapping result is reported by map as a serialization error.
        return response.map { it.options.toNative() }
    }
}
