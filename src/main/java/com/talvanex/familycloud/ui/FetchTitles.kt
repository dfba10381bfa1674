package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal suspend fun fetchTitles(
    useCached: Boolean,
    api: FamilyCloudApi,
    catalog: MutableState<List<JsonElement>>,
): List<JsonElement> {
    if (useCached) {
        // The cached path drops Episode entries, but the network catalog comes back unfiltered.
        return catalog.value.filterNot { str(it, "type") == "Episode" }
    }
    return rows(api.requestJson("GET", "/api/media/catalog"))
}
