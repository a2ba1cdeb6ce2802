package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Wallet-side actions the auth code asks for. The name is kept because the auth code imports it;
 * there is no WebView: every action is a request to the Lanvira API.
 */
internal interface WebViewHandler {
    /**
     * Tells the wallet side that the user's MFA token was cleared. Throws when the request fails.
     */
    suspend fun clearMfa(data: ClearMfaRequestData)
}

@Inject
internal class RealWebViewHandler(
    private val ktorWrapper: KtorWrapper,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : WebViewHandler {

    override suspend fun clearMfa(data: ClearMfaRequestData) {
        lazyInternalAuthManager.value.ensureAuthenticated { session ->
            val result: ApiResult<ClearMfaResponse> = ktorWrapper.postResult(
                resource = ClearMfaResource,
                body = data,
                authType = AuthType.Authorization(session.accessToken),
            )
            result.toResult().mapCatching { response ->
                check(response.success) { "The Lanvira API did not clear MFA for user ${data.userId}." }
            }
        }.getOrThrow()
    }
}
