package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Date hints for a photo: the original name plus the capture and modification
 * times when known. The upload merges [tus] into its tus upload-metadata.
 */
data class PhotoDates(
    val name: String,
    /** When captured (wall ms). */
    val captured: Long?,
    /** Last modified (wall ms). */
    val modified: Long?,
) {
    /** tus upload-metadata entries: the original name plus whichever dates are known. */
    fun tus(): Map<String, String> = buildMap {
        put("originalName", name)
        // tus metadata values are strings, so the times are stringified; an unknown date leaves
        // its key out rather than sending an empty value.
        captured?.let { put("capturedWallMs", it.toString()) }
        modified?.let { put("modifiedWallMs", it.toString()) }
    }

    /** Sends the date hints for the file at [path] to the server's gallery dates endpoint. */
    fun save(api: FamilyCloudApi, path: String, size: Long) {
        api.requestJson(
            "POST",
            "/api/gallery/dates",
            buildJsonObject {
                put("path", path)
                put("size", size)
                put("originalName", name)
                // Here the times go as JSON numbers, unlike the strings in tus().
                captured?.let { put("capturedWallMs", it) }
                modified?.let { put("modifiedWallMs", it) }
            },
        )
    }
}
