/*
 * Runs a POST that asks the server to sync acquisition sources and returns its JSON result; the
 * scope argument is unused.
 */
package com.talvanex.familycloud.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

private class SourcesSyncRequest(private val vm: AppViewModel) : suspend (CoroutineScope) -> JsonElement {
    override suspend fun invoke(scope: CoroutineScope): JsonElement = vm.service.requestJson("POST", "/api/admin/media/acquisition/sources/sync", jb())
}
