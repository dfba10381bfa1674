/*
 * Sends a PUT to the item's state endpoint that sets watchlist to the opposite of saved's current
 * value, and returns the JSON response. saved itself is left unchanged here.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

private suspend fun toggleWatchlistRequest(
    api: FamilyCloudApi,
    id: String,
    saved: MutableState<Boolean>
): JsonElement =
    api.requestJson(
        "PUT",
        "/api/media/items/${id.enc()}/state",
        jb("watchlist" to !saved.value)
    )
