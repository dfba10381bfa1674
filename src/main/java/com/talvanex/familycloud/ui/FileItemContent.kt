/*
 * Renders one row of a grid of file tiles inside a lazy list, taking the row's entries from
 * `items[index]`, so the caller groups entries into rows beforehand. Selection is shared with the
 * caller through `selected`, a set of entry names, and the `selectionMode` flag. Taps either
 * change that set or navigate: directories open through the view model at `files.fullUrl(entry)`,
 * and other entries go to `view`. The menu button only writes its entry into `sheet`, so whatever
 * observes that state shows the sheet.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry

/**
 * Every field is a shared holder or callback passed in by the caller, and the same instance serves
 * every row index. Entries are matched by name, so two entries with the same name in one listing
 * would select and deselect together.
 */
class FileItemContent(
    private val items: List<List<FileEntry>>,
    private val selected: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val view: (FileEntry) -> Unit,
    private val files: FilesState,
    private val context: Context,
    private val sheet: MutableState<FileEntry?>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // A row of tiles is laid out as a `Row` with weighted cells.
        val entries = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (entry in entries) {
                // Reading `selected.value` here subscribes the row to that state, so any change to
                // the set recomposes the row and updates the tile's raised look.
                val isSelected = entry.name in selected.value
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("files:item:${entry.name}")
                        .raisedSurface(RoundedCornerShape(22.dp), isSelected)
                        .combinedClickable(
                            // Long press toggles the entry's selection.
                            onLongClick = {
                                selected.value = if (entry.name in selected.value) {
                                    selected.value - entry.name
                                } else {
                                    selected.value + entry.name
                                }
                            },
                            // In selection mode a tap toggles selection; otherwise it opens the entry.
                            onClick = {
                                if (selectionMode.value) {
                                    selected.value = if (entry.name in selected.value) {
                                        selected.value - entry.name
                                    } else {
                                        selected.value + entry.name
                                    }
                                } else if (entry.isDir) {
                                    // Navigation passes both the space and the entry's full URL,
                                    // so `files` must describe the folder currently shown.
                                    vm.openFolder(files.space, files.fullUrl(entry))
                                } else {
                                    view(entry)
                                }
                            },
                        )
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The thumbnail has its own `clickable`, which handles taps on the image area
                    // before the tile does. Its branches repeat the tile's tap logic but toggle
                    // through `ToggleSelectionAction`, so any change to tap behaviour has to be
                    // made in both places.
                    CloudFileThumbnail(
                        vm, entry, files.space, files.fullUrl(entry),
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clickable {
                                if (selectionMode.value) {
                                    ToggleSelectionAction(entry, selected)()
                                } else if (entry.isDir) {
                                    vm.openFolder(files.space, files.fullUrl(entry))
                                } else {
                                    view(entry)
                                }
                            },
                    )
                    // Two lines with an ellipsis keep long names from stretching one tile taller
                    // than its row neighbours.
                    Text(
                        entry.name,
                        style = FcType.item,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Directories get a label in place of a formatted size.
                    Text(
                        if (entry.isDir) fc("folder") else vm.formatSize(entry.size),
                        color = p.muted,
                        style = FcType.meta,
                    )
                    // `mergeDescendants = false` keeps the button's accessibility node separate
                    // from the tile, with its description set by `describeEntry`.
                    IconButton(
                        onClick = { sheet.value = entry },
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            describeEntry(context, entry)
                        },
                    ) { Text("⋮") }
                }
            }
            // A single-tile row: without the spacer the weighted cell alone
            // would fill the width and render twice as wide as its siblings.
            if (entries.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
