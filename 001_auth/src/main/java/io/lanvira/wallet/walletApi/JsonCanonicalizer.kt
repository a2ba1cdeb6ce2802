package io.lanvira.wallet.walletApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import me.tatarka.inject.annotations.Inject

internal interface JsonCanonicalizer {
    /**
     * Encodes [value] as canonical JSON: object keys sorted at every level, no whitespace, UTF-8.
     */
    fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray>
}

/**
 * Keys are compared as Kotlin strings, that is by UTF-16 code units. Fields with default values
 * are written too, so the bytes depend only on the value.
 */
@Inject
internal class RealJsonCanonicalizer : JsonCanonicalizer {
    private val json = Json { encodeDefaults = true }

    override fun <T> encode(serializer: KSerializer<T>, value: T): Result<ByteArray> = runCatching {
        val element = json.encodeToJsonElement(serializer, value)
        buildString { appendCanonical(element) }.encodeToByteArray()
    }

    private fun StringBuilder.appendCanonical(element: JsonElement) {
        when (element) {
            is JsonObject -> {
                append('{')
                element.entries.sortedBy { it.key }.forEachIndexed { index, (key, child) ->
                    if (index > 0) append(',')
                    // A string primitive prints quoted and escaped.
                    append(JsonPrimitive(key).toString())
                    append(':')
                    appendCanonical(child)
                }
                append('}')
            }
            is JsonArray -> {
                append('[')
                element.forEachIndexed { index, child ->
                    if (index > 0) append(',')
                    appendCanonical(child)
                }
                append(']')
            }
            // JsonNull is a JsonPrimitive and prints as null.
            is JsonPrimitive -> append(element.toString())
        }
    }
}
