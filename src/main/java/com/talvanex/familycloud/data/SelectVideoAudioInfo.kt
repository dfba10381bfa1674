/*
 * Requests playback info again for the Playing state's item, adding the chosen audio track id
 * alongside the video streaming profile.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.enc
import com.talvanex.familycloud.ui.jb
import kotlinx.serialization.json.JsonElement

internal suspend fun fetchVideoAudioInfo(
    api: FamilyCloudApi,
    old: Playing,
    trackId: String,
): JsonElement = api.requestJson(
    "POST",
    "/api/media/items/${enc(old.itemId)}/playback",
    body = jb(
        "streamingProfile" to PlayerHub.videoProfile(),
        "audioTrack" to trackId,
    ),
)
