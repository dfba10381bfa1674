/*
 * The paging of the photo grids that keep their list in shared states (all, next, newer, loading,
 * error): the first page (loadPhotoGallery) and the next older or newer one (more), which the
 * timeline's "load newer" row, its retry and its scrolling near the end call. A page is
 * {items, nextCursor}; galleryUrl + the query names the list, workspaceKey its copy in
 * vm.photoWorkspaces (blank: not kept, as for the hidden photos).
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** One page of [galleryUrl]: its first, or the one at [cursor]; [newer] pages toward today. */
internal suspend fun loadPhotoData(vm: AppViewModel, galleryUrl: String, cursor: String = "", newer: Boolean = false): JsonElement =
    fetchPage(null, vm, galleryUrl, if (newer) galleryUrl + (if ('?' in galleryUrl) "&" else "?") + "direction=newer" else galleryUrl, cursor)

/** Loads the first page of [galleryUrl] + [query] into [all]; with [append], the page at [next] is added to it instead. */
internal suspend fun loadPhotoGallery(
    append: Boolean, galleryUrl: String, query: String, vm: AppViewModel, error: MutableState<String?>,
    loading: MutableState<Boolean>, next: MutableState<String>, all: MutableState<List<JsonElement>>, workspaceKey: String,
) {
    if (loading.value || (append && next.value.isBlank())) return
    loading.value = true
    error.value = null
    try {
        val page = offMain { loadPhotoData(vm, galleryUrl + query, if (append) next.value else "") }
        all.value = sortedPhotos(if (append) (all.value + rows(page)).distinctBy { str(it, "id") } else rows(page))
        next.value = str(page, "nextCursor")
        keepWorkspace(vm, workspaceKey, all, next)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        loading.value = false
    }
}

/**
 * Asks for the next older page (at [next]) or, with [towardNewer], the next newer one (at [newer],
 * "" for the first newer than the anchor month) while nothing else loads. A failed newer page sets
 * only [newerError], so its row offers a retry and the list stays as it was.
 */
internal fun more(
    galleryUrl: String, scope: CoroutineScope, loading: MutableState<Boolean>, newer: MutableState<String?>,
    next: MutableState<String>, currentKey: State<String>, vm: AppViewModel, workspaceKey: String,
    all: MutableState<List<JsonElement>>, newerError: MutableState<Boolean>, error: MutableState<String?>,
    towardNewer: Boolean = false,
) {
    if (loading.value) return
    if (!towardNewer) {
        scope.launch { loadPhotoGallery(true, galleryUrl, currentKey.value, vm, error, loading, next, all, workspaceKey) }
        return
    }
    val cursor = newer.value ?: return
    val query = currentKey.value
    loading.value = true
    scope.launch {
        try {
            val page = offMain { loadPhotoData(vm, galleryUrl + query, cursor, newer = true) }
            all.value = sortedPhotos((rows(page) + all.value).distinctBy { str(it, "id") })
            // The last newer page names no cursor (or the same one again): the row goes.
            newer.value = str(page, "nextCursor").takeIf { it.isNotEmpty() && it != cursor }
            newerError.value = false
            keepWorkspace(vm, workspaceKey, all, next)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            newerError.value = true
        } finally {
            loading.value = false
        }
    }
}

/** The cache is emptied once it holds more than 12 lists, as loadPhotoPage does. */
private fun keepWorkspace(vm: AppViewModel, key: String, all: MutableState<List<JsonElement>>, next: MutableState<String>) {
    if (key.isBlank()) return
    if (vm.photoWorkspaces.size > 12) vm.photoWorkspaces.clear()
    vm.photoWorkspaces[key] = all.value to next.value
}
