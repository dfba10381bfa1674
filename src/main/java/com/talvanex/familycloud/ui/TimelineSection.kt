/*
 * Shows the photo timeline grid for one date, with months to choose from. Choosing a month clears
 * the period and makes that month the anchor, which rebuilds the grid.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import kotlinx.serialization.json.JsonElement

@Composable
internal fun TimelineSection(
    date: String,
    vm: AppViewModel,
    suffix: String,
    toggle: (String) -> Unit,
    view: (JsonElement) -> Unit,
    reportCollection: (List<JsonElement>) -> Unit,
    empty: String,
    months: List<String>,
    period: MutableState<String>,
    anchor: MutableState<String>,
    revision: MutableIntState,
    photoRevision: State<Int>,
    selection: MutableState<Set<String>>,
) {
    // Keying on date and anchor drops the grid's remembered state when either changes. The summed
    // revisions give a value that moves when either counter moves. A seven-character date stands
    // in for an empty anchor, and a longer day string gives no displayed month.
    key(date, anchor.value) {
        // Without an anchor, a "yyyy-MM" date is shown as the current month
        PhotoAssetGrid(vm, "/api/photos/timeline$suffix", revision.intValue + photoRevision.value, selection.value, toggle, view, reportCollection, empty, months = months, activePeriod = anchor.value, displayedMonth = anchor.value.ifEmpty { date.takeIf { it.length == 7 }.orEmpty() }, selectMonth = { month -> period.value = ""; anchor.value = month })
    }
}
