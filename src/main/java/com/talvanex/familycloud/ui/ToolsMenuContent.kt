/*
 * Builds the tools dropdown from shared states. Every item's click clears tools, and each item
 * makes one other state write: trash dialog, selection mode, grid toggle, sort key or opening the
 * trash. In read-only mode both trash items are left out.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// CloudFilesBrowser: content of the tools dropdown menu.
internal class ToolsMenuContent(
    private val readOnly: Boolean,
    private val selectionMode: MutableState<Boolean>,
    private val grid: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val trash: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val dialog: MutableState<String>,
    private val tools: MutableState<String>
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        if (!readOnly) {
            // Reading selected.value here ties the item to the selection state, so it is enabled
            // only while at least one name is selected, and this item never opens the "trash"
            // dialog with nothing chosen.
            DropdownMenuItem(
                text = { TrashSelectedLabel() },
                onClick = {
                    dialog.value = "trash"
                    tools.value = ""
                },
                enabled = selected.value.isNotEmpty()
            )
        }
        // This only turns selection mode on; no item in this menu turns it off.
        DropdownMenuItem(
            text = { SelectLabel() },
            onClick = {
                selectionMode.value = true
                tools.value = ""
            }
        )
        // Flips grid; GridLabel reads the same state, so the tick shows on the next recomposition.
        DropdownMenuItem(
            text = { GridLabel(grid) },
            onClick = {
                grid.value = !grid.value
                tools.value = ""
            }
        )
        // Sort key paired with the lookup key of its label.
        val entries = listOf<Pair<String, String>>(
            "name" to "sort_name",
            "recent" to "sort_new",
            "size" to "sort_size"
        ).iterator()
        // Emits one sort item per pair, in list order: name, recent, size. Each iteration declares
        // its own vals, so each onClick captures its own key rather than the last one.
        while (entries.hasNext()) {
            val entry = entries.next()
            // For the second pair, clicking sets sort to "recent" under the text fc gives for
            // "sort_new".
            val label = entry.component2()
            val key = entry.component1()
            DropdownMenuItem(
                text = { SortItemLabel(label) },
                onClick = {
                    sort.value = key
                    tools.value = ""
                },
                leadingIcon = { SortIcon() }
            )
        }
        // Shown only when writes are allowed; sets trash to true as well as clearing tools.
        if (!readOnly) {
            DropdownMenuItem(
                text = { OpenTrashLabel() },
                onClick = {
                    tools.value = ""
                    trash.value = true
                }
            )
        }
    }
}

// The menu's labels; a ticked grid reads "✓ Grid", as the photo tools' video filter does.
@Composable internal fun TrashSelectedLabel() = Text(fc("files_move_to_trash"))
@Composable internal fun SelectLabel() = Text(fc("file_select"))
/**
 * Reading grid.value inside the label makes the label recompose on each toggle.
 */
@Composable internal fun GridLabel(grid: MutableState<Boolean>) = Text((if (grid.value) "✓ " else "") + fc("grid"))
/**
 * label is a lookup key taken from the pairs, not display text.
 */
@Composable internal fun SortItemLabel(label: String) = Text(fc(label))
/**
 * A null content description leaves accessibility services to read the item's text label instead.
 */
@Composable internal fun SortIcon() = Icon(FcIcons.sort, null)
@Composable internal fun OpenTrashLabel() = Text(fc("trash_browse"))
