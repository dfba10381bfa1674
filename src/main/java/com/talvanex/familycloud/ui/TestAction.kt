/*
 * Tests one acquisition source when invoked. It raises the busy flag, then launches a POST to that
 * source's test endpoint in the given scope through offMain. The reply's message, or the
 * exception's message, goes into message.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

private class TestAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val source: JsonElement,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Delegating to the passed MutableState makes the assignments below write straight into
        // it.
        var busy by busy
        // Set before launching, so busy is already true when invoke returns.
        busy = true
        scope.launch {
            try {
                val r = offMain {
                    vm.service.requestJson(
                        "POST",
                        "/api/admin/media/acquisition/sources/" + source.str("id") + "/test",
                        jb(),
                    )
                }
                message.value = r.str("message")
            } catch (e: Exception) {
                message.value = e.message ?: ""
            } finally {
                // In finally, so busy clears after success and failure alike.
                busy = false
            }
        }
    }
}
