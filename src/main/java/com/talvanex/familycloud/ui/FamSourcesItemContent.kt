package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonElement

// Content of one row in the sources list: each entry is shown inside its own Panel.
internal class FamSourcesItemContent(
    private val items: List<JsonElement>,
    private val vm: AppViewModel,
    private val service: JsonElement,
    private val revisionDelegate: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val item = items[index]
        Panel {
            // Every row gets the same revisionDelegate, so one panel's write reaches all rows.
            with(FamRecordPanel(item, vm, service, revisionDelegate)) { invoke() }
        }
    }
}
