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
        // JsonObject keeps the order of its entries and prints without whitespace.
        json.encodeToJsonElement(serializer, value).sortedKeys().toString().encodeToByteArray()
    }

    private fun JsonElement.sortedKeys(): JsonElement = when (this) {
        is JsonObject -> JsonObject(entries.sortedBy { it.key }.associate { (key, child) -> key to child.sortedKeys() })
        is JsonArray -> JsonArray(map { it.sortedKeys() })
        is JsonPrimitive -> this
    }
}
