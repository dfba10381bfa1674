/*
 * Saves sharing choices: with an existing share it PUTs that album's sharing settings, otherwise
 * it POSTs a new share built from a source album or explicit asset ids.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun photoSharingReviewRequest(
    existingShare: String?,
    vm: AppViewModel,
    recipients: MutableState<List<Long>>,
    editors: MutableState<List<Long>>,
    sourceAlbum: String?,
    assetIds: List<String>,
    name: MutableState<String>,
): JsonElement {
    // A non-null existingShare takes precedence, and name, sourceAlbum and assetIds are then not
    // sent.
    if (existingShare != null) {
        return vm.service.requestJson(
            "PUT",
            "/api/photos/albums/${existingShare.enc()}/sharing",
            jb(
                "recipients" to JsonArray(recipients.value.map { JsonPrimitive(it) }),
                "role" to "viewer",
                // Only selected recipients can be editors.
                "editors" to JsonArray(
                    editors.value
                        .filter { it in recipients.value }
                        .map { JsonPrimitive(it) }
                ),
            ),
        )
    }
    return vm.service.requestJson(
        "POST",
        "/api/photos/share",
        buildJsonObject {
            // Trimmed, so "  Trip " is sent as "Trip".
            put("name", name.value.trim())
            put("recipients", JsonArray(recipients.value.map { JsonPrimitive(it) }))
            put("role", "viewer")
            // Editors not among recipients are dropped: recipients [1, 2] with editors [2, 3] send
            // editors [2].
            put(
                "editors",
                JsonArray(
                    editors.value
                        .filter { it in recipients.value }
                        .map { JsonPrimitive(it) }
                ),
            )
            // sourceAlbum takes priority, so the body carries exactly one of sourceAlbum or
            // assetIds.
            if (sourceAlbum != null) {
                put("sourceAlbum", sourceAlbum)
            } else {
                put("assetIds", JsonArray(assetIds.map { JsonPrimitive(it) }))
            }
        },
    )
}
