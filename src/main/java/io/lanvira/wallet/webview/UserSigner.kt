package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.di.KmpAppScope
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import me.tatarka.inject.annotations.Inject

internal interface UserSigner {
    /**
     * Signs [message] with the user's authorization key (ECDSA P-256 with SHA-256) and returns
     * the DER signature as standard padded base64.
     */
    suspend fun signature(message: ByteArray): Result<String>
}

/**
 * Scoped so that the fetched key is kept for the process. The key belongs to one user, so it is
 * fetched again when another user is authenticated.
 */
@Inject
@KmpAppScope
internal class RealUserSigner(
    private val ktorWrapper: KtorWrapper,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : UserSigner {
    private var cachedKey: Pair<String, PrivateKey>? = null

    override suspend fun signature(message: ByteArray): Result<String> =
        lazyInternalAuthManager.value.ensureAuthenticated { session ->
            authorizationKey(userId = session.user.id, accessToken = session.accessToken).mapCatching { key ->
                val signer = Signature.getInstance("SHA256withECDSA")
                signer.initSign(key)
                signer.update(message)
                Base64.getEncoder().encodeToString(signer.sign())
            }
        }

    private suspend fun authorizationKey(userId: String, accessToken: String): Result<PrivateKey> {
        cachedKey?.let { (keyUserId, key) -> if (keyUserId == userId) return Result.success(key) }

        val result: ApiResult<AuthorizationKeyResponse> = ktorWrapper.postResult(
            resource = AuthorizationKeyResource,
            body = emptyMap<String, String>(),
            authType = AuthType.Authorization(accessToken),
        )
        return result.toResult().mapCatching { response ->
            val keySpec = PKCS8EncodedKeySpec(Base64.getDecoder().decode(response.privateKey))
            KeyFactory.getInstance("EC").generatePrivate(keySpec)
        }.onSuccess { key -> cachedKey = userId to key }
    }
}
