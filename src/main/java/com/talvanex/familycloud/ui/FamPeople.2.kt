/*
 * Builds the admin overview as lazy-list items and renders a disk-usage panel from JSON. The list
 * order is fixed: a header, then either the error state or the body, then sections separated by
 * dividers, then any alerts. One disk state object is passed to the header, error and body items,
 * so all three read and write the same value.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// Items of the admin overview list: status, sections separated by dividers, and one item per alert.
private fun LazyListScope.famAdminOverviewItems(
    remote: Remote, disk: MutableIntState, vm: AppViewModel,
    onRemote: (String) -> Unit, ctx: Context,
) {
    item { overviewHeader(disk) }
    // While loading, or when an error is set, the error item takes the body's place, so the body
    // never renders from an incomplete remote value.
    if (remote.loading || remote.error != null) item { overviewError(remote, disk) }
    else item { overviewBody(vm, remote, onRemote, disk) }
    item { Divider() }
    item { overviewActions(remote, ctx, onRemote) }
    item { overviewLinks(onRemote) }
    item { Divider() }
    item { overviewTools(onRemote) }
    item { overviewSettings(remote, ctx, onRemote) }
    item { overviewNotices(onRemote) }
    item { Divider() }
    item { overviewFooter(onRemote) }
    item { overviewMore(onRemote) }
    // Alerts come after the footer items, each as its own item, so their count changes only the
    // end of the list.
    for (alert in rows(remote.value, "alerts")) item { overviewAlert(alert) }
}

/** The disk-usage summary within an overview: a progress bar plus per-volume figures. */
@Composable
private fun DiskSummary(vm: AppViewModel, disk: JsonElement) = Panel {
    Text(fc("storage_disk"), style = FcType.item)
    // A missing or JSON-null total ends the panel after the notice, so no bar or figures are
    // computed from absent numbers.
    if (obj(disk)["totalBytes"] == null || obj(disk)["totalBytes"] == JsonNull) { Text(fc("storage_unavailable")); return@Panel }
    val total = num(disk, "totalBytes"); val free = num(disk, "freeBytes"); val used = num(disk, "usedBytes")
    Text(vm.formatSize(used.toLong()) + " " + fc("people_used"), style = FcType.title)
    // The ratio is clamped, so a used of 150 against a total of 100 gives 1.0. A used of 30
    // against a total of 120 gives 0.25. A total of zero or less leaves the bar empty and avoids
    // the division.
    val progress = remember(total, used) { { if (total > 0) (used / total).toFloat().coerceIn(0f, 1f) else 0f } }
    LinearProgressIndicator(progress, Modifier.fillMaxWidth())
    StorageFigure(fc("storage_capacity"), vm.formatSize(total.toLong()))
    StorageFigure(fc("storage_available"), vm.formatSize(free.toLong()))
    StorageFigure(fc("storage_reserved"), vm.formatSize(num(disk, "reserveBytes").toLong()))
    // An absent "summary" key is passed to rows as JsonNull rather than as a Kotlin null.
    rows(obj(disk)["summary"].let { if (it == null) JsonNull else it }, "volumes").forEach { dev ->
        Text(str(dev, "label"), style = FcType.item)
        StorageBreakdown(vm, dev)
    }
}
