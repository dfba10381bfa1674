/*
 * POSTs the item's title and providerId, as a Long, with the given kind to the media requests
 * endpoint and returns the JSON reply.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal suspend fun submitMediaRequest(
    vm: AppViewModel,
    item: JsonElement,
    kind: String,
): JsonElement = vm.service.requestJson(
    "POST",
    "/api/media/requests",
    jb(
        "title" to str(item, "title"),
        "kind" to kind,
        "providerId" to num(item, "providerId").toLong(),
    ),
)
