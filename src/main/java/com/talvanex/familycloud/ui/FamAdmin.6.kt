/*
 * Renders the server report screen for the selected tab. The "updates" tab hands off to
 * ServerControl; any other tab loads the admin status JSON through remote() and shows it as one
 * summary item in a list. A reload counter is passed to remote() as a key, and the retry button,
 * the summary item and the polling effect all refetch by incrementing it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

// Server report screen: the "updates" tab shows the server controls, every other
// tab shows the admin status summary.

@Composable
internal fun FamServerReport(
    model: AppViewModel,
    tab: String,
    onSelect: (String) -> Unit,
    onNavigate: ((Destination) -> Unit)? = null,
) {
    if (tab == "updates") {
        ServerControl(model)
        return
    }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Remembering the loader per model keeps the same lambda across recompositions.
    val loader: suspend () -> JsonElement = remember(model) {
        { model.service.requestJson("GET", "/api/admin/status") }
    }
    val r = remote(reload, load = loader)
    // While the server reports the summary as still refreshing, refetch after a
    // short delay.
    LaunchedEffect(flag(r.value, "summaryRefreshing"), reload) {
        if (!r.loading && flag(r.value, "summaryRefreshing")) {
            delay(3000)
            reload++
        }
    }
    if (r.loading || r.error != null) {
        BusyOrError(r) { reload++ }
        return
    }
    LazyColumn(
        modifier = Modifier.testTag("summary:screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
    ) {
        item {
            ServerSummaryItem(
                tab = tab,
                model = model,
                r = r,
                onSelect = onSelect,
                scope = scope,
                onNavigate = onNavigate,
                onReload = { reload++ },
            )
        }
    }
}
