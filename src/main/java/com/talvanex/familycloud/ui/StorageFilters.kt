/*
 * Holds storage filter choices and turns them into request data. body() builds a JSON object with
 * day bounds as epoch milliseconds and MiB text as byte counts, and query() joins its pairs with
 * &. valid() checks the ranges, and Saver stores the filters as JSON text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.saveable.Saver
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
data class StorageFilters(
    val category: String = "all",
    val source: String = "all",
    val name: String = "",
    val dateBasis: String = "modified",
    val fromDay: Long? = null,
    val throughDay: Long? = null,
    val minMiB: String = "",
    val maxMiB: String = "",
) {
    companion object {
        /**
         * Round-trips the whole object through a JSON string so Compose can save and restore it.
         */
        val Saver = Saver<StorageFilters, String>(
            save = { Json.encodeToString(StorageFilters.serializer(), it) },
            restore = { Json.decodeFromString(StorageFilters.serializer(), it) },
        )

        /**
         * Accepts blank text or a finite number from 0 to 8e9 MiB; 8e9 × 1,048,576 ≈ 8.4e15 bytes,
         * which fits in a Long.
         */
        private fun validSize(it: String) = it.isBlank() || it.toDoubleOrNull()?.let {
            it.isFinite() && it in 0.0..8_000_000_000.0
        } == true
    }

    fun valid(): Boolean = validSize(minMiB) && validSize(maxMiB) &&
        (minMiB.isBlank() || maxMiB.isBlank() || minMiB.toDouble() <= maxMiB.toDouble()) &&
        (fromDay == null || throughDay == null || fromDay <= throughDay)

    /**
     * For "taken", end adds 86,399,999 ms, which is the last millisecond of that UTC day.
     * Otherwise the UTC date is moved to local midnight, and end becomes the next local midnight
     * minus 1 ms.
     */
    private fun day(day: Long, end: Boolean): Long =
        if (dateBasis == "taken") day + if (end) 86_399_999 else 0
        else Instant.ofEpochMilli(day).atZone(ZoneOffset.UTC).toLocalDate().plusDays(if (end) 1 else 0)
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - if (end) 1 else 0

    fun body(duplicates: Boolean = false): JsonObject = buildJsonObject {
        put("category", category)
        put("source", source)
        put("name", name)
        put("dateBasis", dateBasis)
        put("duplicates", duplicates)
        fromDay?.let { put("after", day(it, false)) }
        throughDay?.let { put("before", day(it, true)) }
        // Min rounds up and max rounds down to whole bytes, so 0.0000001 MiB (≈0.105 bytes) gives
        // minBytes 1 and maxBytes 0.
        minMiB.toDoubleOrNull()?.let { put("minBytes", ceil(it * 1_048_576).toLong()) }
        maxMiB.toDoubleOrNull()?.let { put("maxBytes", floor(it * 1_048_576).toLong()) }
    }

    fun query(duplicates: Boolean = false): String = body(duplicates).entries
        .joinToString("&") { "${enc(it.key)}=${enc(it.value.jsonPrimitive.content)}" }
}
