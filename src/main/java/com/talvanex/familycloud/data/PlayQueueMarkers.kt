/*
 * Fetches an item's context JSON and turns any failure other than cancellation into JsonNull.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.enc
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.util.concurrent.CancellationException

internal suspend fun loadMarkers(api: FamilyCloudApi, id: String): JsonElement = try {
    api.requestJson("GET", "/api/media/items/${enc(id)}/context")
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation still propagates instead of becoming JsonNull.
    throw e
} catch (e: Exception) {
    JsonNull
}
