package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SyncTask(
    private val vm: AppViewModel,
    private val result: MutableState<String>,
    private val revision: MutableIntState,
    private val syncing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val o = withContext(Dispatchers.IO) { fetchSync(vm) }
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
