/*
 * Posts a selection change for the inventory job whose id jobId currently holds; each optional
 * argument left null is left out of the JSON body.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun storageSelectRequest(
    vm: AppViewModel,
    jobId: MutableState<String>,
    operation: String,
    items: List<String>? = null,
    comparePhoneBackups: Boolean = false,
    keepSource: String? = null,
    rule: String? = null,
    folder: String? = null,
    filters: MutableState<StorageFilters>,
    mode: MutableState<String>,
): JsonElement {
    return vm.service.requestJson(
        "POST",
        "/api/storage/inventory/${jobId.value}/selection",
        buildJsonObject {
            put("operation", operation)
            // A null list leaves out the key, whereas an empty list still sends an empty array.
            if (items != null) put("items", JsonArray(items.map { JsonPrimitive(it) }))
            // Filters go only with "matching" or "keep-source" when phone backups are not
            // compared; body gets true only when mode is exactly "duplicates".
            if (!comparePhoneBackups && operation in setOf("matching", "keep-source")) {
                put("filters", filters.value.body(mode.value == "duplicates"))
            }
            if (keepSource != null) put("keepSource", keepSource)
            if (rule != null) put("rule", rule)
            if (folder != null) put("folder", folder)
        },
    )
}
