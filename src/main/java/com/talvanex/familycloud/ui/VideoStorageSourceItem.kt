/*
 * Renders one lazy-list row where the user picks the storage source: all, backup or migrated. The
 * pick is written into the shared StorageFilters by copying it with only the source field changed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonElement

/**
 * The handler is remembered against the filters state object, not its value. It reads the value
 * when called, so it copies the latest filters rather than the ones from an earlier composition.
 */
@Composable
fun LazyItemScope.VideoStorageSourceItem(
    filtersDelegate: MutableState<StorageFilters>,
    offsetDelegate: MutableIntState,
    allDelegate: MutableState<List<JsonElement>>,
) {
        // Changing the filter restarts paging and drops the loaded results.
        StorageChoice(fc("storage_source"), filtersDelegate.value.source, listOf("all" to fc("storage_all_sources"),"backup" to fc("storage_source_backup"),"migrated" to fc("storage_source_legacy")), remember(filtersDelegate) { { source: String -> filtersDelegate.value = filtersDelegate.value.copy(source = source); offsetDelegate.intValue = 0; allDelegate.value = emptyList() } }, Modifier.fillMaxWidth(), "storage:source")
    }
