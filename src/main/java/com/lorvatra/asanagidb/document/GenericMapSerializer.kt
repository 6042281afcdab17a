package com.lorvatra.asanagidb.document

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * JSON serializer for untyped maps such as a [Document].
 *
 * Nested maps become objects, lists become arrays, numbers, booleans and null keep their JSON
 * form, and any other value is written as its `toString()` text.
 */
class GenericMapSerializer : KSerializer<Map<String, Any?>> {

    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) =
        (encoder as JsonEncoder).encodeJsonElement(toJsonElement(value))

    /** Decodes a JSON object into a [Document]. */
    override fun deserialize(decoder: Decoder): Map<String, Any?> =
        Document((decoder as JsonDecoder).decodeJsonElement().jsonObject)

    private fun toJsonElement(value: Any?): JsonElement =
        when (value) {
            null -> JsonNull
            is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
            is List<*> -> JsonArray(value.map(::toJsonElement))
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
}
