/*
 * Sends a DELETE for a playback ticket and returns either the response or the thrown exception as
 * a Result.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.enc
import kotlinx.serialization.json.JsonElement

internal suspend fun releaseTicketBody(api: FamilyCloudApi, ticket: String): Result<JsonElement> = runCatching {
    api.requestJson("DELETE", "/api/media/playback/${enc(ticket)}")
}
