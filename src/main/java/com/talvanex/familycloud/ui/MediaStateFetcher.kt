package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

/** Fetches the current media state from the server. */
internal class MediaStateFetcher(private val vm: AppViewModel) {
    /**
     * Anything requestJson throws is not caught here and reaches the caller.
     */
    suspend operator fun invoke(): JsonElement = vm.service.requestJson("GET", "/api/media/state")
}
