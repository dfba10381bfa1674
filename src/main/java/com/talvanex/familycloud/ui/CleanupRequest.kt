package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/// Sends the exact selected items, marked as confirmed.
internal suspend fun requestCleanup(
    vm: AppViewModel,
    items: JsonArray,
): JsonElement =
    vm.service.requestJson(
        "POST",
        "/api/admin/cleanup/downloads",
        JsonObject(mapOf(
            "items" to items,
            "confirmed" to JsonPrimitive(true),
        )),
    )
