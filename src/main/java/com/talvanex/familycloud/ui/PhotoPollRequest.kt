/*
 * Posts the given photo ids as the ids array in a JSON body to the gallery poll endpoint and
 * returns the server's JSON reply.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun requestPhotoPoll(vm: AppViewModel, ids: List<JsonPrimitive>): JsonElement {
    return vm.service.requestJson(
        "POST",
        "/api/gallery/poll",
        jb("ids" to JsonArray(ids))
    )
}
