/*
 * Fetches one page and merges its rows into the shared list, keeping one row per id. It then
 * stores the returned cursor as the newer or next marker, depending on direction. The merged list
 * and the forward cursor are cached in the view model's workspace map.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Loads the page addressed by [url] and merges its rows into [all].
 * [backward]: true pages toward newer items.
 *
 * Results are dropped when [currentKey] no longer matches [key].
 */
internal suspend fun loadMorePhotos(
    key: String,
    backward: Boolean,
    vm: AppViewModel,
    workspaceKey: String,
    url: String,
    currentKey: State<String>,
    all: MutableState<List<JsonElement>>,
    cursor: String?,
    newer: MutableState<String?>,
    newerError: MutableState<Boolean>,
    next: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val data = offMain { fetchPhotoPage(vm, url) }
        // Checked after the suspend point because the key may have changed while the request ran.
        if (key != currentKey.value) return
        val merged = (all.value + data.rows()).distinctBy { it.str("id") }
        all.value = sortedPhotos(merged)
        // A returned cursor equal to the one just requested counts as no further page.
        val page = data.str("nextCursor")?.takeIf { it != cursor } ?: ""
        if (backward) {
            newer.value = page.ifEmpty { null }
            newerError.value = false
        } else {
            next.value = page
            error.value = null
        }
        vm.photoWorkspaces[workspaceKey] = all.value to next.value
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (key == currentKey.value) {
            if (backward) newerError.value = true else error.value = e.message
        }
    } finally {
        // Only the still-current request clears loading, so a stale one cannot end a newer load.
        if (key == currentKey.value) loading.value = false
    }
}
