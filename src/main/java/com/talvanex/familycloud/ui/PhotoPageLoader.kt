/*
 * Loads one page of photos into shared Compose state. It either replaces the list, appends older
 * items or fetches newer ones. Empty pages that still carry a cursor are looped past. Items are
 * merged by id and sorted unless ranked, then cached in the view model unless hidden. Loading and
 * the newer request are cleared however the load ends.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.CancellationException

internal suspend fun loadPhotoPage(
    revision: Int,
    url: String,
    search: JsonElement?,
    ranked: Boolean,
    anchor: String,
    hidden: Boolean,
    vm: AppViewModel,
    cacheKey: String,
    loadedRevisionState: MutableIntState,
    loadedTickState: MutableIntState,
    refreshTickState: MutableIntState,
    moreState: MutableIntState,
    cursorState: MutableState<String>,
    fetchNewerState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    newerState: MutableState<String?>,
    itemsState: MutableState<List<JsonElement>>,
    newerErrorState: MutableState<Boolean>
) {
    val refreshed = loadedTickState.intValue != refreshTickState.intValue
    // A changed revision or refresh tick marks the list stale, so the fetch restarts from an empty
    // cursor and replaces it.
    val replace = loadedRevisionState.intValue != revision || refreshed
    // With no replace, no pending more request with a cursor and no newer request, there is
    // nothing to fetch.
    if (!replace && (moreState.intValue == 0 || cursorState.value.isBlank()) && !fetchNewerState.value) return
    loadingState.value = true
    errorState.value = null
    val newer = fetchNewerState.value && !replace
    // Newer fetches resume from newerState and appends resume from cursorState.
    var cursor = if (replace) "" else if (newer) newerState.value ?: "" else cursorState.value
    val pageUrl = if (newer) "$url&direction=newer" else url
    try {
        while (true) {
            val page = offMain { fetchPage(search, vm, url, pageUrl, cursor) }
            val pageItems = rows(page)
            // A returned cursor equal to the one sent counts as the end, so a repeated cursor
            // cannot loop forever.
            val next = str(page, "nextCursor").let { if (it == cursor) "" else it.orEmpty() }
            cursor = next
            // Empty pages that still carry a cursor are skipped by fetching the next one
            if (pageItems.isNotEmpty() || next.isEmpty() || search != null) {
                // On refresh, keep the already loaded tail when the fresh page ends on a known item
                val anchorIndex = if (loadedTickState.intValue == refreshTickState.intValue || loadedRevisionState.intValue != revision || next.isEmpty() || pageItems.isEmpty()) {
                    -1
                } else {
                    val targetId = str(pageItems.last(), "id")
                    itemsState.value.indexOfFirst { str(it, "id") == targetId }
                }
                // The anchor must sit before the last loaded item. For example, if the fresh page
                // ends on the item at index 3 of 20, old items 4 to 19 follow it.
                val preservesReviewPosition = anchorIndex in 0 until itemsState.value.lastIndex
                val merged = if (preservesReviewPosition) {
                    (pageItems + itemsState.value.drop(anchorIndex + 1)).distinctBy { str(it, "id") }
                } else if (replace) pageItems else (itemsState.value + pageItems).distinctBy { str(it, "id") }
                itemsState.value = if (ranked) merged else sortedPhotos(merged)
                if (newer) {
                    newerState.value = next.ifEmpty { null }
                    newerErrorState.value = false
                } else {
                    // When the old tail is kept, the old cursor stays so further paging continues
                    // past that tail.
                    if (!preservesReviewPosition) cursorState.value = next
                    // After a replace with an anchor, an empty newerState allows asking for newer
                    // items, while null allows none.
                    if (replace) { newerState.value = if (anchor.isEmpty()) null else ""; newerErrorState.value = false }
                }
                loadedRevisionState.intValue = revision
                loadedTickState.intValue = refreshTickState.intValue
                if (!hidden) {
                    // The cache is emptied all at once when it holds more than 12 entries.
                    if (vm.photoWorkspaces.size > 12) vm.photoWorkspaces.clear()
                    vm.photoWorkspaces[cacheKey] = itemsState.value to cursorState.value
                }
                break
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A locked-hidden error while showing hidden photos also relocks them in the view model.
        if (hidden && exception is ApiException && exception.code == "HIDDEN_PHOTOS_LOCKED") vm.lockHiddenPhotos()
        if (newer) newerErrorState.value = true else errorState.value = exception.message
    } finally {
        loadingState.value = false
        fetchNewerState.value = false
    }
}
