/*
 * Returns non-episode titles, either from the in-memory catalog or freshly from
 * /api/media/catalog.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal suspend fun fetchTitles(
    useCached: Boolean,
    api: FamilyCloudApi,
    catalog: MutableState<List<JsonElement>>,
): List<JsonElement> {
    // The cached path makes no request, so an empty catalog yields an empty list.
    if (useCached) {
        // Both the cached path and the network catalog drop Episode entries.
        return catalog.value.filterNot { str(it, "type") == "Episode" }
    }
    return rows(api.requestJson("GET", "/api/media/catalog")).filterNot { str(it, "type") == "Episode" }
}
