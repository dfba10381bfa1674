/*
 * Draws the photo gallery as a fixed-column lazy grid. An optional full-width row for newer photos
 * comes first, then a header and square tiles for each month, then a spinner row while loading and
 * an error row with a retry. The class takes every state holder through its constructor and reads
 * them in invoke, so changes to newer, loading, error, family or selected recompose the grid.
 * Selection is a set of photo ids toggled by long press, or by a tap in edit mode, and otherwise a
 * tap calls view.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

private class FamPhotoGridContent(
    private val prependScroll: NestedScrollConnection,
    private val columns: Int,
    private val gridState: LazyGridState,
    private val newer: MutableState<String?>,
    private val galleryUrl: String,
    private val currentKey: State<String>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val newerError: MutableState<Boolean>,
    private val workspaceKey: String,
    private val groups: Map<String, List<JsonElement>>,
    private val family: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val view: (JsonElement) -> Unit,
    private val loading: MutableState<Boolean>,
    private val next: MutableState<String>,
    private val all: MutableState<List<JsonElement>>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Bottom padding adds the bottom chrome inset to 20.dp so the last row can scroll above
        // the overlaid chrome.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxSize()
                .testTag("photos:grid")
                .photoGridPinch()
                .nestedScroll(prependScroll),
            state = gridState,
            contentPadding = PaddingValues(bottom = 20.dp + LocalBottomChromeInset.current),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The newer row shows only while newer is non-null and uses the fixed key "newer" so
            // it keeps its identity as rows below change.
            if (newer.value != null) {
                item(
                    key = "newer",
                    span = { GridItemSpan(columns) },
                ) {
                    // It is handed the same loading, next, all and error holders that the retry
                    // below passes to loadPhotoGallery.
                    with(NewerLoadItem(newer, galleryUrl, currentKey, scope, vm, newerError, workspaceKey, loading, next, all, error)) { invoke() }
                }
            }
            // Months appear in the map's iteration order. Header keys carry a "month:" prefix to
            // keep them apart from the plain photo-id keys.
            groups.forEach { (month, items) ->
                item(
                    key = "month:$month",
                    span = { GridItemSpan(columns) },
                ) { MonthHeader(month) }

                // Lazy grid keys must be distinct, so a photo id may appear only once across all
                // groups.
                items(
                    items = items,
                    key = { it.str("id") },
                ) { item ->
                    PhotoTile(
                        item = item,
                        editMode = family.value,
                        selected = item.str("id") in selected.value,
                        onToggleSelect = {
                            val id = item.str("id")
                            selected.value =
                                if (id in selected.value) selected.value - id else selected.value + id
                        },
                        onClick = { view(item) },
                        vm = vm,
                    )
                }
            }
            // The spinner row has no key and spans every column below all month groups.
            if (loading.value) {
                item(span = { GridItemSpan(columns) }) {
                    Box(
                        Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(Modifier.size(28.dp)) }
                }
            }
            // The error row sits below the groups, so photos already loaded stay visible above it.
            if (error.value != null) {
                item(span = { GridItemSpan(columns) }) {
                    Box(Modifier.fillMaxWidth().padding(24.dp)) {
                        ErrorState(
                            title = "Couldn't load your photos",
                            message = "Check connection and server.",
                            onRetry = {
                                scope.launch {
                                    // currentKey.value is read when the retry runs, not at
                                    // composition, so a retry uses the latest key.
                                    loadPhotoGallery(
                                        false,
                                        galleryUrl,
                                        currentKey.value,
                                        vm,
                                        error,
                                        loading,
                                        next,
                                        all,
                                        workspaceKey
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }

}

/** One photo of the grid: a tap opens it, a long press (or, in edit mode, a tap) ticks it. */
@Composable
private fun PhotoTile(item: JsonElement, editMode: Boolean, selected: Boolean, onToggleSelect: () -> Unit, onClick: () -> Unit, vm: AppViewModel) =
    Box(Modifier.aspectRatio(1f).background(p.panel2).combinedClickable(onLongClick = onToggleSelect, onClick = if (editMode) onToggleSelect else onClick).testTag("photo:${item.str("id")}")) {
        // The thumbnail comes from the item's "thumb" media path with its name as description, and
        // Crop fills the square cell set by aspectRatio(1f).
        AsyncImage(mediaUrl(vm.service, photoMediaPath(item, "thumb")), item.str("name"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The checkbox ignores the checked value it receives and runs the same toggle, since
        // selected already decides its state.
        if (editMode) Checkbox(selected, { onToggleSelect() }, Modifier.align(Alignment.TopEnd))
    }

/** A failed load: what failed, what to check, and a retry. */
@Composable
private fun ErrorState(title: String, message: String, onRetry: () -> Unit) = Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(title, style = FcType.item, color = p.danger)
    Text(message, style = FcType.body, color = p.textSecondary)
    // The button label comes from fc("retry"), while title and message arrive as finished text.
    TextButton(onRetry) { Text(fc("retry")) }
}
