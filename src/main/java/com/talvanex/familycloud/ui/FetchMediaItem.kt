/*
 * Resolves one media item's metadata from the id in a state row, and goes to the network only on a
 * cache miss.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.FamilyCloudApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement

// Uses cached metadata when present; a 404 from the server yields null.
internal suspend fun fetchMediaItem(
    state: JsonElement,
    metadata: ConcurrentHashMap<String, JsonElement>,
    gate: Semaphore,
    api: FamilyCloudApi,
): JsonElement? {
    val id = str(state, "id")
    // Cache hits skip the semaphore, so it bounds only concurrent network requests.
    metadata[id]?.let { return it }
    gate.withPermit {
        return try {
            api.requestJson("GET", "/api/media/items/" + enc(id))
        } catch (error: ApiException) {
            // Other error statuses propagate to the caller.
            if (error.status == 404) null else throw error
        }
    }
}
