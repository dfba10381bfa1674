/*
 * Shows stuck cleanup entries through CleanupGroup, whose selection lives in offState, while
 * replaceState separately holds the hashes ticked for replacement. Each row shows progress and
 * days stuck; the two sets are updated independently, so one entry can be in both.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import kotlinx.serialization.json.JsonElement

/**
 * Progress is read as a fraction, so 0.42 prints 42%; an item stuck for 36 hours gives 129,600,000
 * ms, which divides to 1 day.
 */
@Composable
internal fun LazyItemScope.CleanupStuckItem(
    stuck: List<JsonElement>,
    offState: MutableState<Set<String>>,
    replaceState: MutableState<Set<String>>,
) = CleanupGroup(
    title = fc("cleanup_stuck"),
    body = fc("cleanup_stuck_body"),
    items = stuck,
    selection = offState.value,
    onSelection = remember(offState) { { s -> offState.value = s } },
) { s ->
    Text(
        fill(
            fc("cleanup_stuck_row"),
            "progress" to "${(s.num("progress") * 100).toInt()}%",
            // whole days since the item got stuck, never less than one
            "days" to (((System.currentTimeMillis() - s.num("stuckSince")) / 86_400_000).toInt().coerceAtLeast(1)),
        ),
        style = FcType.meta, color = p.textSecondary,
    )
    // Only canReplace entries get the checkbox; ticking adds the entry's hash and unticking
    // removes it.
    if (s.flag("canReplace")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = replaceState.value.contains(s.str("hash")),
                onCheckedChange = { on ->
                    replaceState.value =
                        if (on) replaceState.value + s.str("hash")
                        else replaceState.value - s.str("hash")
                },
            )
            Text(fc("cleanup_find_another"), style = FcType.meta, color = p.text)
        }
    }
}
