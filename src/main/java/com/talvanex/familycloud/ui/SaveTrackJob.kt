/*
 * Appends the chosen track to a playlist and writes the whole playlist back with a PUT. The track
 * is read from addTrack, which SelectTrackAction fills. addTrack is cleared and revision bumped
 * only after the request succeeds, and any failure goes to notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

// File overview: Save track job.
internal class SaveTrackJob(
    private val list: JsonElement,
    private val detail: Remote,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val addTrack: MutableState<JsonElement?>,
    private val vm: AppViewModel,
    private val revision: MutableIntState,
) {
    suspend operator fun invoke() {
        try {
            // A new list is built: a playlist with 2 entries yields 3, and nothing stops a repeat.
            // A null addTrack throws at !! and is caught below.
            val updated = list.rows("tracks") +
                jb("albumId" to detail.value.str("id"), "id" to addTrack.value!!.str("id"))
            offMain {
                vm.service.requestJson(
                    "PUT",
                    "/api/audio/playlists/${list.str("id")}",
                    jb("name" to list.str("name"), "tracks" to JsonArray(updated)),
                )
            }
            addTrack.value = null
            revision.intValue += 1
            notice(fc(context, "saved_success"))
        } catch (e: Exception) {
            notice(e.message ?: fc(context, "network_error"))
        }
    }
}
