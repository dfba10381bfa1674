/*
 * Renders one lazy-list row holding two side-by-side choices, item type and source, which edit the
 * same shared StorageFilters. Each choice copies the filters with one field changed, then sets the
 * offset to zero and empties the loaded list so paging starts over.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.VideoStorageTypeItem(
    filtersDelegate: MutableState<StorageFilters>,
    offsetDelegate: MutableIntState,
    allDelegate: MutableState<List<JsonElement>>,
) {
        // The choices are spaced 12 dp apart and top-aligned, so their upper edges line up when
        // their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The type options are "all" plus five kinds whose label keys are built as home_ plus the
        // kind, so "videos" looks up home_videos. A weight of 1f on both choices splits the row
        // evenly.
        StorageChoice(fc("storage_type"), filtersDelegate.value.category, (listOf("all" to fc("storage_all")) + listOf("photos", "videos", "audio", "documents", "other").map { kind -> kind to fc("home_$kind") }), remember(filtersDelegate) { { category: String -> filtersDelegate.value = filtersDelegate.value.copy(category = category); offsetDelegate.intValue = 0; allDelegate.value = emptyList() } }, Modifier.weight(1f), "storage:type")
        // This source list has five values, including legacy and files, which the standalone
        // source row lacks.
        StorageChoice(fc("storage_source"), filtersDelegate.value.source, listOf("all" to fc("storage_all_sources"),"legacy" to fc("storage_source_legacy"),"migrated" to fc("photos_migrated_sync"),"backup" to fc("storage_source_backup"),"files" to fc("storage_source_files")), remember(filtersDelegate) { { source: String -> filtersDelegate.value = filtersDelegate.value.copy(source = source); offsetDelegate.intValue = 0; allDelegate.value = emptyList() } }, Modifier.weight(1f), "storage:source")
    }
}
