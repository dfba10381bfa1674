/*
 * Sends a PUT to the admin request endpoint, identified by the request's id, with the chosen
 * status and note. It returns the server's JSON reply.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/** Sends the review status and note for the request. */
internal class ReviewRequestCall(
    private val vm: AppViewModel,
    private val request: JsonElement,
    private val status: String,
    private val reviewNote: MutableState<String>,
) {
    suspend operator fun invoke(): JsonElement {
        // The note is read when the call runs, so edits made after construction are sent.
        return vm.service.requestJson("PUT", "/api/admin/media/requests/${request.str("id")}", jb("status" to status, "note" to reviewNote.value))
    }
}
