/*
 * Shows finished cleanup entries in a lazy list by handing them and the offState set to
 * CleanupGroup; each entry's row gives its byte size and how long ago it completed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

/**
 * remember(offState) reuses one setter lambda across recompositions until a different state object
 * is passed.
 */
@Composable
internal fun LazyItemScope.CleanupFinishedItem(
    finished: List<JsonElement>,
    offState: MutableState<Set<String>>,
    vm: AppViewModel,
) = CleanupGroup(
    title = fc("cleanup_finished"),
    body = fc("cleanup_finished_body"),
    items = finished,
    selection = offState.value,
    onSelection = remember(offState) { { s -> offState.value = s } },
) { f ->
    Text(
        "${vm.formatSize(f.num("bytes").toLong())} · ${ago(f.num("completedAt"))}",
        style = FcType.meta.copy(fontFamily = plexMono), color = p.textSecondary,
    )
    if (f.flag("private")) {
        Text("◆ ${fc("cleanup_private")}", style = FcType.meta, color = HubColor.warning)
    }
}
