package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Submit the chosen option as an audio-acquisition request: the member
 * endpoint takes `id`; the admin endpoint takes `id` plus profileId + rootId
 * for music, else the selected token, plus `requestId` when one is given.
 */
@Suppress("LongParameterList")
internal suspend fun famAudioAcquireSubmit(
    vm: AppViewModel,
    admin: Boolean,
    id: String,
    music: Boolean,
    profileId: MutableLongState,
    rootId: MutableLongState,
    token: MutableState<String>,
    requestId: Long?,
    submitted: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onDone: (JsonElement) -> Unit,
) {
    // The finally block always clears busy, on success or failure.
    try {
        val body = if (!admin) {
            jb("id" to id)
        } else {
            // The map is copied into a mutable one so admin-only fields can be added.
            val map = jb("id" to id).obj().toMutableMap()
            // Music sends profile and root ids instead of a token.
            if (music) {
                map["profileId"] = JsonPrimitive(profileId.longValue)
                map["rootId"] = JsonPrimitive(rootId.longValue)
            } else {
                map["token"] = JsonPrimitive(token.value)
            }
            if (requestId != null) map["requestId"] = JsonPrimitive(requestId)
            JsonObject(map)
        }
        // The network call runs on the IO dispatcher, off the main thread.
        val r = offMain { famAudioAcquireRequest(vm, admin, body) }
        // Submitted, the revision bump and onDone happen only after a response without an
        // exception.
        submitted.value = true
        RequestRevision.changed()
        onDone(r)
    } catch (e: Exception) {
        // An exception with no message leaves the error blank.
        error.value = e.message ?: ""
    } finally {
        busy.value = false
    }
}
