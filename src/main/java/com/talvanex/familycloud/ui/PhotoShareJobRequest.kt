/*
 * Sends a POST that retries the job when its state is failed and stops it otherwise, addressed by
 * its encoded jobId.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal fun photoShareJobRequest(vm: AppViewModel, job: JsonElement): JsonElement {
    val action = if (job.str("state") == "failed") "retry" else "stop"
    return vm.service.requestJson(
        "POST",
        "/api/photos/sharing/jobs/${job.str("jobId").enc()}/$action",
        jb(),
    )
}
