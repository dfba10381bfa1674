/*
 * Starts a storage inventory by posting the caller's prebuilt body unchanged to the inventory
 * endpoint.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal suspend fun storageStartRequest(vm: AppViewModel, body: JsonObject): JsonElement {
    return vm.service.requestJson("POST", "/api/storage/inventory", body)
}
