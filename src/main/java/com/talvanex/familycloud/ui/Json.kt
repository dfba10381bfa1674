package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/*
 * Readers for the server's JSON replies. Screens work on the raw JsonElement from requestJson, so
 * a missing key, a null or a value of another kind reads as the empty value ("", 0.0, false, an
 * empty list) instead of throwing: str({"name":null}, "name") is "".
 */

private fun field(el: JsonElement?, key: String): JsonPrimitive? =
    ((el as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun str(el: JsonElement?, key: String, default: String = ""): String = field(el, key)?.content ?: default

fun num(el: JsonElement?, key: String): Double = field(el, key)?.doubleOrNull ?: 0.0

fun flag(el: JsonElement?, key: String): Boolean = field(el, key)?.booleanOrNull ?: false

/** A list reply: the element itself when it is an array, else the array under [key]. */
fun rows(el: JsonElement?, key: String = "items"): List<JsonElement> = when (el) {
    is JsonArray -> el
    is JsonObject -> el[key] as? JsonArray ?: emptyList()
    else -> emptyList()
}

fun obj(el: JsonElement?): JsonObject = el as? JsonObject ?: JsonObject(emptyMap())

@JvmName("strOf") fun JsonElement?.str(key: String, default: String = ""): String = str(this, key, default)
@JvmName("numOf") fun JsonElement?.num(key: String): Double = num(this, key)
@JvmName("flagOf") fun JsonElement?.flag(key: String): Boolean = flag(this, key)
@JvmName("rowsOf") fun JsonElement?.rows(key: String = "items"): List<JsonElement> = rows(this, key)
@JvmName("objOf") fun JsonElement?.obj(): JsonObject = obj(this)

/** Builds a request body: jb("space" to "home", "names" to listOf("a")) is {"space":"home","names":["a"]}. */
fun jb(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

/** URL-encodes one path segment or query value; a space becomes %20, a slash %2F. */
fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
@JvmName("encOf") fun String.enc(): String = enc(this)

/** Absolute URL of a server path; the client's cookie jar (or a Cookie header) signs it in. */
fun mediaUrl(api: FamilyCloudApi, path: String): String = api.mediaUrl(path)

/** Server path of a photo's image: kind is "thumb", "thumbnail", "preview" or "original". */
fun photoMediaPath(item: JsonElement?, kind: String): String = "/api/photos/assets/${enc(str(item, "id"))}/$kind"
@JvmName("photoMediaPathOf") fun JsonElement?.photoMediaPath(kind: String): String = photoMediaPath(this, kind)
