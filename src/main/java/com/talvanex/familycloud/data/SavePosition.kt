/*
 * Saves a playback position to the video or audio state endpoint, capturing any exception in the
 * Result.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.enc
import com.talvanex.familycloud.ui.jb
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveBody(state: Playing, api: FamilyCloudApi, pos: Double): Result<JsonElement> = runCatching {
    // Any other kind becomes a path segment, so kind "podcast" yields
    // /api/audio/podcast/items/{id}/state.
    if (state.kind == "video") api.requestJson(
        "PUT",
        "/api/media/items/${enc(state.itemId)}/state",
        buildJsonObject {
            put("positionSeconds", pos)
            // Watched is sent only after the video has ended, while audio sends trackId instead.
            if (state.ended) put("watched", true)
        },
    ) else api.requestJson(
        "PUT",
        "/api/audio/${state.kind}/items/${enc(state.itemId)}/state",
        jb("trackId" to state.trackId, "positionSeconds" to pos),
    )
}
