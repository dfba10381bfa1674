/*
 * Keeps a photo timeline's Compose state in step with the gallery feed. It first seeds the rows
 * and cursor from a per-workspace cache held on the view model, then loops every five seconds. On
 * each pass where a refresh is still pending or the idle-at-top conditions hold, it fetches the
 * first page off the main thread. It writes the sorted rows and next cursor to both the state and
 * the cache. The loading flag blocks overlapping fetches, and failures set the error text without
 * ending the loop.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

suspend fun loadPhotoTimeline(
    scope: CoroutineScope,
    vm: AppViewModel,
    workspaceKey: String,
    gridState: LazyGridState,
    revision: MutableIntState,
    all: MutableState<List<JsonElement>>,
    next: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    anchor: MutableState<String>,
    newer: MutableState<String?>,
    selected: MutableState<Set<String>>,
    galleryUrl: String
) {
    // The cache is read only when revision is zero; any other revision leaves cached null and
    // forces a fetch on the first pass.
    val cached = if (revision.intValue == 0) vm.photoWorkspaces[workspaceKey] else null
    all.value = cached?.first.orEmpty()
    next.value = cached?.second.orEmpty()
    loading.value = false
    error.value = null
    var refresh = cached == null
    // On a forced refresh, newer becomes null for an unanchored timeline and an empty string when
    // an anchor is set.
    if (refresh) newer.value = if (anchor.value.isEmpty()) null else ""
    // Reload the first page every five seconds while the user sits idle at the top of an unanchored timeline.
    while (scope.isActive) {
        // Auto-reload stops past 200 rows, because a reload replaces all rows with the first page
        // alone and would drop rows paged in later.
        if (!loading.value && (refresh || (anchor.value.isEmpty() && all.value.size <= 200 && !gridState.isScrollInProgress && gridState.firstVisibleItemIndex == 0 && selected.value.isEmpty()))) {
            loading.value = true
            try {
                val page = offMain { loadPhotoData(vm, galleryUrl) }
                all.value = page.rows().sortedPhotos()
                next.value = page.str("nextCursor")
                // Clearing wholesale when more than eight entries exist means the cache holds at
                // most nine after the insert below.
                if (vm.photoWorkspaces.size > 8) vm.photoWorkspaces.clear()
                vm.photoWorkspaces[workspaceKey] = all.value to next.value
                refresh = false
                error.value = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (throwable: Exception) {
                error.value = throwable.message
            } finally {
                loading.value = false
            }
        }
        delay(5_000)
    }
}
