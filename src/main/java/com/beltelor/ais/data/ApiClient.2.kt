package com.beltelor.ais.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun JsonElement.asObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

// Returns the value of the first key that is present and not JSON null.
internal fun JsonObject.first(vararg keys: String): JsonElement? =
    keys.firstNotNullOfOrNull { key -> get(key)?.takeIf { !it.isJsonNull } }

/**
 * Gson's has() counts a key whose value is JSON null as present.
 */
internal fun JsonObject.hasAny(vararg keys: String): Boolean = keys.any(::has)

/**
 * Non-string or blank values give null. A blank value under an earlier key still hides later keys,
 * because first() has already stopped there.
 */
internal fun JsonObject.firstString(vararg keys: String): String? =
    first(*keys)?.let { runCatching { it.asString }.getOrNull()?.takeIf(String::isNotBlank) }

internal fun JsonObject.firstInt(vararg keys: String): Int? =
    first(*keys)?.let { runCatching { it.asInt }.getOrNull() }

internal fun JsonObject.firstBoolean(vararg keys: String): Boolean? =
    first(*keys)?.let { runCatching { it.asBoolean }.getOrNull() }

internal fun JsonObject.firstArray(vararg keys: String): JsonArray? =
    first(*keys)?.takeIf(JsonElement::isJsonArray)?.asJsonArray

/**
 * A missing or non-array value gives an empty list. Elements that are not readable as strings are
 * dropped.
 */
internal fun JsonObject.stringList(vararg keys: String): List<String> =
    firstArray(*keys)?.mapNotNull { runCatching { it.asString }.getOrNull() }.orEmpty()
