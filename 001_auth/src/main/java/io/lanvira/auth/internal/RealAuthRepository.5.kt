package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.toInternalLanviraUser
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.map
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
) : AuthRepository {
    override suspend fun link(
        linkType: LinkType,
        authToken: String,
    ): ApiResult<InternalLanviraUser> {
        // Passkeys have their own linking flow; every other type is posted to the link endpoint.
        val linkResponse = if (linkType is LinkType.Passkey) {
            linkPasskey(linkType, authToken)
        } else {
            // The response is kept as a raw String so both branches yield the same type and share
            // the deserialization below.
            ktorWrapper.postResult<LinkAccountResource, Map<String, String>, String>(
                LinkAccountResource(linkType.apiPath),
                linkType.requestBody,
                AuthType.Authorization(authToken),
            )
        }

        val result = linkResponse
            .map {
                // The body is parsed into a raw user first and then converted to the internal user
                // model.
                authSessionResponseDeserializer.deserializeRawUser(it)
            }
            .map {
                it.toInternalLanviraUser()
            }

        return result
    }
}
