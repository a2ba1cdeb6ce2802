package io.lanvira.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.resources.Resources
import io.ktor.serialization.kotlinx.json.json
import io.lanvira.di.KmpAppScope
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Owns the one HTTP client of the SDK. Non-2xx responses throw (expectSuccess), which the callers
 * turn into [ApiResult.Error.HttpError].
 */
@Inject
@KmpAppScope
internal class KtorProvider(val networkConfig: LanviraNetworkConfig) {
    @OptIn(ExperimentalSerializationApi::class)
    val httpClient: HttpClient = HttpClient(CIO) {
        expectSuccess = true
        install(Resources)
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                    explicitNulls = false
                },
            )
        }
        defaultRequest {
            // Resource paths are relative; without the trailing slash the last segment of the
            // base URL would be replaced instead of extended.
            val baseUrl = networkConfig.apiBaseUrl
            url(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        }
    }
}
