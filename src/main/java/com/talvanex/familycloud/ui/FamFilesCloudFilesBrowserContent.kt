/*
 * Picks what the cloud browser body shows from the files state: a busy indicator while loading,
 * then an error with a retry action, then an empty message, and otherwise a lazy list of entries
 * drawn as two-column grid rows or single rows. Grid mode, selection, selection mode, the query
 * and the detail sheet are MutableState values held by the caller. This code reads them all and
 * writes only the selection and the sheet from tap handlers. Local entries never enter the
 * selection. Tapping a local entry opens it through the view model only while nothing is selected;
 * any other tap puts the entry into the sheet state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry
import kotlin.collections.chunked

/**
 * The pull-to-refresh body of the cloud files browser: the loading, error
 * (with retry) and empty states, or a list/grid of the current entries.
 */
@Composable
internal fun BoxScope.FamFilesCloudFilesBrowserContent(
    files: FilesState,
    vm: AppViewModel,
    entries: List<FileEntry>,
    grid: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
    view: (FileView) -> Unit,
    context: Context,
    query: MutableState<String>,
    sheet: MutableState<FileEntry?>,
) {
    // The branches are tried in order, so loading hides a pending error, and entries are checked
    // for emptiness only when there is neither.
    when {
        files.loading -> BusyOrError(Remote())
        // The retry lambda is remembered per view model, so the same instance is passed on each
        // recomposition until vm changes.
        files.error != null -> { val retry = remember(vm) { { vm.retry() } }; BusyOrError(Remote(error = files.error), retry) }
        // Entries may already be narrowed by the query, which is why the message below depends on
        // it.
        entries.isEmpty() -> Box(
            Modifier.fillMaxSize().padding(30.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank query, including one of only spaces, shows the empty-folder message; any
            // other query means the filter matched nothing.
            Text(
                fc(if (query.value.isBlank()) "empty_private" else "file_no_matches"),
                color = P.textSecondary,
                style = FcType.body,
            )
        }
        else -> LazyColumn(
            modifier = Modifier.testTag("files:list"),
            // The bottom padding also clears the bottom chrome overlay.
            contentPadding = PaddingValues(
                start = 16.dp, top = 8.dp, end = 16.dp,
                bottom = 8.dp + localBottomChromeInset.current,
            ),
            verticalArrangement = Arrangement.spacedBy(if (grid.value) 12.dp else 8.dp),
        ) {
            // Grid mode also sets the vertical gap between rows to 12dp instead of the list's 8dp.
            if (grid.value) {
                // Each grid row holds two entries; rows are synthetic, so they get no key.
                val rows = entries.chunked(2)
                // Example: five entries chunk into rows of sizes 2, 2 and 1, and the last row gets
                // the spacer.
                items(rows) { pair ->
                    Row(
                        Modifier.padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Each cell takes an equal weight of the row, capped at 180dp, so a pair
                        // splits the width evenly.
                        pair.forEach { f ->
                            FileCell(
                                f,
                                modifier = Modifier.weight(1f).widthIn(max = 180.dp),
                                selected = f.name in selected.value,
                                onToggleSelect = {
                                    if (f !is FileEntry.Local) selected.value = selected.value.toggle(f.name)
                                },
                                walkActivityIsDefault = false,
                                selectionMode = selectionMode.value,
                                onShare = { view(FileView.Sharing(f, false)); vm.clearError() },
                                onOpen = {
                                    if (f is FileEntry.Local && selected.value.isEmpty()) vm.openLocal(context, f.uri)
                                    else sheet.value = f
                                },
                            )
                        }
                        // Keeps a lone trailing cell at the same width as a paired one.
                        if (pair.size == 1) Spacer(Modifier.weight(1f).widthIn(max = 180.dp))
                    }
                }
            } else {
                // LazyColumn requires unique keys, so entry names must not repeat within entries.
                items(entries, key = { it.name }) { f ->
                    FileRow(
                        f,
                        // Only server rows show activity.
                        fileActivity = if (f is FileEntry.Local) null else files.fileActivity.worst(f.name),
                        selected = f.name in selected.value,
                        onToggleSelect = {
                            if (f !is FileEntry.Local) selected.value = selected.value.toggle(f.name)
                        },
                        hunkActivity = false,
                        selectionMode = selectionMode.value,
                        onShare = { view(FileView.Sharing(f, isLocal = false)); vm.clearError() },
                        onOpen = {
                            if (f is FileEntry.Local && selected.value.isEmpty()) vm.openLocal(context, f.uri)
                            else sheet.value = f
                        },
                    )
                }
            }
        }
    }
}
