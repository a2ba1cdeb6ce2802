package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.passkey.PasskeyRegisterRequest
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

/**
 * kotlin-inject builds this class and supplies KtorWrapper.
 */
@Inject
internal class RealAuthRepository(private val ktorWrapper: KtorWrapper) : AuthRepository {
    // Registers the passkey credential with the account authorized by the given token.
    private suspend fun linkPasskey(
        linkType: LinkType.Passkey,
        authToken: String
    ): ApiResult<String> {
        // The credential goes through toApiFormat first; the relying party is passed unchanged.
        val requestBody = PasskeyRegisterRequest(
            publicKeyCredential = linkType.credential.toApiFormat(),
            relyingParty = linkType.relyingParty
        )
        // The response is read as a plain String inside ApiResult; the token is sent as
        // AuthType.Authorization.
        return ktorWrapper.postResult<PasskeyLinkResource, PasskeyRegisterRequest, String>(
            resource = PasskeyLinkResource,
            body = requestBody,
            authType = AuthType.Authorization(authToken)
        )
    }
}
