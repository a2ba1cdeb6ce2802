package io.lanvira.network

import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.lanvira.di.KmpAppScope
import kotlinx.serialization.SerializationException
import me.tatarka.inject.annotations.Inject

/** Header that carries the app id on every request. */
internal const val APP_ID_HEADER = "lanvira-app-id"

/**
 * The HTTP client together with the network state, and the headers every request carries.
 */
@Inject
@KmpAppScope
internal class KtorWrapper(
    val networkStateManager: NetworkStateManager,
    val ktorProvider: KtorProvider,
) {
    /**
     * Appends the auth header (for [AuthType.Authorization]) and the app id header, and sets the
     * JSON content type, which content negotiation needs to serialize the body. Headers already
     * on the builder, such as an MFA token, are kept.
     */
    fun addAdditionalHeaders(builder: HttpRequestBuilder, authType: AuthType) {
        builder.headers {
            if (authType is AuthType.Authorization) {
                append(HttpHeaders.Authorization, "Bearer ${authType.token}")
            }
            append(APP_ID_HEADER, ktorProvider.networkConfig.appId)
        }
        builder.contentType(ContentType.Application.Json)
    }

    /**
     * POSTs [body] to [resource] and decodes the reply as [T]. A confirmed offline state returns
     * [ApiResult.Error.NoNetworkError] without sending; failures are returned, not thrown.
     *
     * @param block Runs on the request after the standard headers, e.g. to append an MFA token.
     */
    suspend inline fun <reified R : Any, reified B : Any, reified T> postResult(
        resource: R,
        body: B,
        authType: AuthType,
        block: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> {
        // An unknown network state still attempts the request.
        if (networkStateManager.current.isConfirmedDisconnected) {
            return ApiResult.Error.NoNetworkError
        }

        return try {
            val response = ktorProvider.httpClient.post(resource) {
                addAdditionalHeaders(this, authType)
                block()
                setBody(body)
            }

            runCatching { response.body<T>() }.fold(
                onSuccess = { ApiResult.Success(it) },
                onFailure = {
                    ApiResult.Error.GenericError(it, "There was an issue decoding the network response.")
                },
            )
        } catch (e: HttpExceptions) {
            // Covers ClientRequestException (4xx) as well as 3xx and 5xx answers.
            val errorBody = runCatching { e.response.body<LanviraHttpErrorResponse?>() }.getOrNull()
            ApiResult.Error.HttpError(
                e.response.status.value,
                errorBody,
                e,
                errorBody?.error ?: "Something went wrong",
            )
        } catch (e: SerializationException) {
            ApiResult.Error.SerializationError(e, "Something went wrong while serializing the response")
        } catch (e: Exception) {
            ApiResult.Error.GenericError(e, "Something went wrong")
        }
    }
}
