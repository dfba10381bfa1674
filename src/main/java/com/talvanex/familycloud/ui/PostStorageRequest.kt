/*
 * Sends a JSON body as a POST to the given path through the view model's service.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun postStorageRequest(vm: AppViewModel, path: String, body: JsonElement): JsonElement {
    return vm.service.requestJson("POST", path, body)
}
