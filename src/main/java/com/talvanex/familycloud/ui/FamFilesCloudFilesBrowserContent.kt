package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry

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
    // Branch order sets precedence: loading hides any error, and the empty message shows only when
    // there is neither loading nor an error.
    when {
        files.loading -> BusyOrError(Remote())
        // remember(vm) keeps one retry lambda across recompositions, so BusyOrError gets the same
        // callback until the view model changes.
        files.error != null -> { val retry = remember(vm) { { vm.retry() } }; BusyOrError(Remote(error = files.error), retry) }
        entries.isEmpty() -> Box(
            Modifier.fillMaxSize().padding(30.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank query means the folder itself is empty; any other query means the filter
            // matched nothing.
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
                bottom = 8.dp + LocalBottomChromeInset.current,
            ),
            verticalArrangement = Arrangement.spacedBy(if (grid.value) 12.dp else 8.dp),
        ) {
            if (grid.value) {
                // Each grid row holds two entries; rows are synthetic, so they get no key.
                val rows = entries.chunked(2)
                // For example, five entries become rows of 2, 2 and 1, and the last row gets the
                // filler spacer. A tap opens the entry while nothing is selected; its menu button
                // opens the entry sheet.
                val cell = FileItemContent(rows, selected, selectionMode, vm, { view(FileView(it, files.space, full(files, it))) }, files, context, sheet)
                items(rows.size) { i -> with(cell) { invoke(i) } }
            } else {
                // Names double as item keys and selection ids, so they must be unique within
                // entries; Compose rejects duplicate keys in a lazy list.
                val row = CloudFileRow(entries, selected, selectionMode, vm, view, files, context, sheet)
                items(entries.size, key = { entries[it].name }) { i -> row(this, i) }
            }
        }
    }
}
