/*
 * Asks the server to stop the current job: scan true targets its scan stop, false its actions
 * stop.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal suspend fun storageStopRequest(vm: AppViewModel, scan: Boolean, jobId: MutableState<String>): JsonElement {
    return vm.service.requestJson(
        "POST",
        "/api/storage/inventory/${jobId.value}/${if (scan) "stop" else "actions/stop"}",
        jb(),
    )
}
