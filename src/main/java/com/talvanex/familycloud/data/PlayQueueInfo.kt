/*
 * Starts playback of the queue's first item by posting the video streaming profile to that item's
 * playback endpoint.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.enc
import com.talvanex.familycloud.ui.jb
import com.talvanex.familycloud.ui.str
import kotlinx.serialization.json.JsonElement

/**
 * An empty queue makes first() throw NoSuchElementException before any request is sent.
 */
internal suspend fun loadInfo(
    api: FamilyCloudApi,
    queue: List<Pair<JsonElement, JsonElement>>,
): JsonElement = api.requestJson(
    "POST",
    "/api/media/items/${enc(str(queue.first().first, "id"))}/playback",
    body = jb("streamingProfile" to PlayerHub.videoProfile()),
)
