package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

private class SyncTask(
    private val vm: AppViewModel,
    private val result: MutableState<String>,
    private val revision: MutableIntState,
    private val syncing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val o = offMain { fetchSync(vm) }
            result.value = o.str("message")
            // Revision advances only after a successful fetch, so a failed sync never triggers a
            // refresh.
            revision.intValue += 1
        } catch (e: Exception) {
            result.value = e.message ?: ""
        } finally {
            // Cleared in finally so the syncing flag resets on success, error or cancellation
            // alike.
            syncing.value = false
        }
    }
}

/** Asks the server to sync the media libraries with their folders; the answer's message says how it went. */
internal fun fetchSync(vm: AppViewModel): JsonElement = vm.service.requestJson("POST", "/api/admin/media/sync")
