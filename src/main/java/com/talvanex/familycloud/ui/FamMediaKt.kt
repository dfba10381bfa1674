/*
 * Builds the lazy list and lazy grid content of a library screen from JSON elements, with small
 * helpers that read or write Compose state values. The list builder emits a header, an optional
 * list item, a footer, then one row per size label. The grid builder emits an optional full-width
 * header, then one keyed cell per element, each sharing the same selection state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private fun libraryQuery(state: MutableState<String>): String = state.value

private fun libraryFilter(state: MutableState<String>): String = state.value

internal fun librarySelected(state: MutableState<Boolean>): Boolean = state.value

private fun setLibrarySelected(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun libraryCount(state: MutableIntState): Int = state.intValue
private fun libraryExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setLibraryExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun LazyListScope.buildLibraryColumn(list: List<JsonElement>, sizeLabels: List<String>, model: AppViewModel, sortCycle: List<String>, onSort: (JsonElement, String) -> Unit) {
    item { libraryColumnHeader(model, sortCycle, onSort) }
    // An empty list drops only this item, so the header and footer still render.
    if (list.isNotEmpty()) item { libraryColumnList(model, list, onSort) }
    item { libraryColumnFooter(model, sortCycle, onSort) }
    // One separate item per label
    for (label in sizeLabels) {
        item { libColRow(model, label, sortCycle, onSort) }
    }
}

internal fun LazyGridScope.buildLibraryGrid(s: String, list: List<JsonElement>, state1: MutableState<Boolean>, state2: MutableState<String>, model: AppViewModel, onSort: (JsonElement, String) -> Unit, query: String) {
    // Full-width header only in list mode with nothing selected and no filter
    if (s != "grid" && !librarySelected(state1) && libraryFilter(state2).isEmpty()) {
        // maxLineSpan stretches the header across every column, whatever the grid's column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            libraryGridHeader(model, list, onSort)
        }
    }

    // Compose requires keys to be unique within the grid, so each element must yield a distinct id
    // or provider id.
    items(
        list,
        // Falls back to the provider id when the item has no id
        key = { str(it, "id").ifBlank { str(it, "providerId") } }
    ) { gridItem(it, model, onSort, selected = state1, query = query) }
}
