/*
 * Starts a coroutine that fetches a request's progress through offMain and writes a one-line
 * summary, or the error text, into progress. checking is raised before the launch and cleared in
 * finally, so it resets after success or failure.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** Kick off a progress lookup for the request and store the resulting state summary. */
internal class StartRequestCheck(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val request: JsonElement,
    private val progress: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        checking.value = true
        scope.launch {
            try {
                val result = offMain {
                    vm.service.requestJson("GET", "/api/media/requests/${request.str("id")}/progress")
                }
                // For example, state running, imported 3 and total 10 give "running · 3 / 10".
                progress.value = "${result.str("state")} · ${result.str("imported")} / ${result.str("total")}"
            } catch (e: Exception) {
                // An exception with no message leaves the summary empty.
                progress.value = e.message ?: ""
            } finally {
                checking.value = false
            }
        }
    }
}
