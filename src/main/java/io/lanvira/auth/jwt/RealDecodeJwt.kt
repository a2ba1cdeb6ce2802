/*
 * Splits a dot-separated token into three segments and Base64URL-decodes the first two as JSON
 * objects into header and claims. The third segment is kept as the signature text and is not
 * checked.
 */
package io.lanvira.auth.jwt

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject

@Inject
class RealDecodeJwt : DecodeJwt {
    private val json: Json by lazy {
        Json {
            ignoreUnknownKeys = true
        }
    }

    override fun invoke(jwtToken: String): Jwt {
        val parts = jwtToken.split(".")
        // A token with no dots, or with extra dots, fails here before any decoding.
        if (parts.size != 3) throw IllegalArgumentException("Invalid JWT format: expected 3 parts")

        val header = decodeJWTPart(parts[0])
        val claims = decodeJWTPart(parts[1])
        val signature = parts[2]

        return Jwt(
            header = header,
            claims = claims,
            signature = signature,
        )
    }

    /**
     * Restores the padding that URL-safe encoding leaves off, so a 6-character segment gets (4 - 6
     * % 4) % 4 = 2 '=' characters and a multiple of 4 gets none. Bad Base64 or JSON throws from
     * the decoder or parser.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun decodeJWTPart(base64UrlPart: String): Map<String, JsonPrimitive> {
        // Convert Base64 URL-safe to standard Base64
        val base64Part = base64UrlPart
            .replace('-', '+')
            .replace('_', '/')
            .padEnd(base64UrlPart.length + (4 - base64UrlPart.length % 4) % 4, '=')

        // Decode Base64
        val jsonBytes =
            Base64.decode(base64Part)

        // Convert bytes to string
        val jsonString = jsonBytes.decodeToString()

        // Parse JSON as a map of JsonPrimitive
        val jsonElement: JsonElement = json.parseToJsonElement(jsonString)
        return if (jsonElement is JsonObject) {
            jsonElement.mapNotNull { (key, value) ->
                // Only keep primitive values
                (value as? JsonPrimitive)?.let { key to it }
            }.toMap()
        } else {
            // A segment that is valid JSON but not an object yields an empty map rather than an
            // error.
            emptyMap()
        }
    }
}
