/*
 * Renders a compact admin summary card from a loosely typed JSON snapshot of the server. It first
 * reads the summary, software, acquisition and issueStatus sections and works out update and issue
 * counts, then builds a header with refresh and details actions, an optional storage section, a
 * row of tappable Metric tiles and a resources line. The `selected` keys decide which sections
 * appear. All navigation goes through `open` with a destination string, and storage layout changes
 * go through `changeStorageLayout`.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun CompactServerSummary(
    vm: AppViewModel,
    data: JsonElement,
    selected: List<String>,
    enabled: Boolean,
    open: (String) -> Unit,
    refresh: () -> Unit,
    showDetails: Boolean = true,
    expanded: Boolean = false,
    changeStorageLayout: ((Boolean) -> Unit)? = null,
    browse: ((Destination) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Each nested section falls back to JsonNull instead of null, so a non-null JsonElement can be
    // passed to the obj/rows/num helpers, and the later "?" checks compare against JsonNull.
    val summary = obj(data)["summary"] ?: JsonNull
    // The first entry of summary.volumes is treated as the primary volume. When there is none, the
    // top-level data object is read instead, so totalBytes, freeBytes and available then come from
    // the root.
    val primaryVolume = rows(summary, "volumes").firstOrNull() ?: data
    val software = obj(summary)["software"] ?: JsonNull
    val services = rows(software, "services")
    // A service counts here only when its state is exactly "update_available", and in the next
    // line only when it is exactly "unknown". Any other state is counted in neither.
    val updatesAvailable = services.count { str(it, "state") == "update_available" }
    val uncheckedUpdates = services.count { str(it, "state") == "unknown" }
    val acquisition = obj(summary)["acquisition"] ?: JsonNull
    val acquisitionServices = rows(acquisition, "services")
    // Fallback total: top-level alerts, plus acquisition issues, plus for each service its issues,
    // its needsAttention and 1 if not connected, plus 1 if indexersConnected is exactly false. For
    // example, 2 alerts, 1 issue, and one disconnected service with 1 issue and needsAttention 2
    // gives 2+1+(1+2+1)=7.
    val fallbackIssues = rows(data, "alerts").size + rows(acquisition, "issues").size +
        acquisitionServices.sumOf { rows(it, "issues").size + num(it, "needsAttention").toInt() + if (!flag(it, "connected")) 1 else 0 } +
        if (obj(acquisition)["indexersConnected"] == JsonPrimitive(false)) 1 else 0
    val issueStatus = obj(data)["issueStatus"] ?: JsonNull
    // A present issueStatus always wins with its own count. The fallback sum is used only when
    // issueStatus is missing or JSON null.
    val serverIssueTotal = if (issueStatus != JsonNull) num(issueStatus, "count") .toInt() else fallbackIssues

    Panel {
        Column(Modifier.testTag("summary:compact"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("home_admin".fc(), Modifier.weight(1f), style = FcType.item)
                // Refresh is disabled while data reports summaryRefreshing. That is the same flag
                // that shows the refreshing note at the bottom of the card.
                IconButton(
                    onClick = refresh,
                    modifier = Modifier.size(40.dp).testTag("summary:refresh"),
                    enabled = enabled && !flag(data, "summaryRefreshing"),
                ) { Icon(FcIcons.reload, null, tint = p.accentOn) }
                if (showDetails)
                    TextButton(onClick = { open("summary") }, modifier = Modifier.testTag("summary:details"), enabled = enabled) { Text("fa_open_admin_summary".fc()) }
            }
            // The storage section appears when any of disk, breakdown or people is selected.
            if (selected.any { it in setOf("disk", "breakdown", "people") }) {
                Text("home_stat_disk".fc(), style = FcType.item)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips also appear when the whole card is disabled, but they can be
                    // clicked only when a layout callback exists. Each onClick fires only when it
                    // would change the layout, so tapping the chip that is already selected does
                    // nothing.
                    if (changeStorageLayout != null || !enabled) {
                        FilterChip(
                            selected = !expanded,
                            onClick = { if (expanded) changeStorageLayout?.invoke(false) },
                            label = { Text("fa_storage_map_view_compact".fc()) },
                            modifier = Modifier.testTag("summary:layout:compact"),
                            enabled = enabled && changeStorageLayout != null,
                        )
                        FilterChip(
                            selected = expanded,
                            onClick = { if (!expanded) changeStorageLayout?.invoke(true) },
                            label = { Text("fa_storage_map_view_expanded".fc()) },
                            modifier = Modifier.testTag("summary:layout:detailed"),
                            enabled = enabled && changeStorageLayout != null,
                        )
                    }
                    TextButton({ open("storage") }, Modifier.testTag("summary:volume:data"), enabled = enabled) {
                        Text("fa_open_storage_details".fc())
                    }
                }
                val hierarchy = obj(data)["storageHierarchy"]
                // This is only tested for non-null: the explorer is shown inline only when a
                // storage hierarchy exists and disk or breakdown is selected.
                val renderWidth = selected.firstOrNull { it == "disk" || it == "breakdown" }
                if (hierarchy != null && hierarchy != JsonNull && renderWidth != null) {
                    // The explorer gets !expanded as an extra argument here. The expanded branch
                    // below calls it without that argument.
                    AdminStorageExplorer(vm, data, enabled, browse, { model -> open("person:$model") }, selected, !expanded)
                } else if (!expanded) {
                    // The order matters. A selection with people but no disk always shows the
                    // allowance note. Otherwise, a volume with positive totalBytes whose available
                    // is not explicitly false shows its free space. Anything else shows the
                    // measuring text.
                    when {
                        "disk" !in selected && "people" in selected -> Text(
                            context.getString(R.string.fa_storage_map_allowance_note, vm.formatSize(num(data, "allocatedBytes").toLong())),
                            style = FcType.body,
                        )
                        num(primaryVolume, "totalBytes") > 0 && obj(primaryVolume)["available"] != JsonPrimitive(false) -> Text(
                            context.getString(R.string.fa_summary_available_short, vm.formatSize(num(primaryVolume, "freeBytes").toLong())),
                            color = p.textSecondary, style = FcType.body,
                        )
                        else -> Text("summary_measuring".fc(), style = FcType.body)
                    }
                } else {
                    AdminStorageExplorer(vm, data, enabled, browse, { model -> open("person:$model") }, selected)
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Shows "?" when there are no services or the software data is marked stale. A
                // nonzero unchecked count becomes the tile's extra line, and an empty string hides
                // that line.
                if ("updates" in selected) Metric(open, enabled,
                    if (services.isEmpty() || flag(software, "stale")) "?" else updatesAvailable.toString(),
                    "summary_updates_count".fc(), "updates", "control",
                    if (uncheckedUpdates > 0) context.getString(R.string.fa_summary_unchecked_count, uncheckedUpdates) else "",
                )
                // The value is the sum of both pending counts, truncated to Int. The tile opens
                // storage_requests only when media is zero and storage is positive. For example, 0
                // media and 3 storage opens storage_requests, while 1 media and 3 storage opens
                // requests.
                if ("media_requests" in selected || "storage_requests" in selected) Metric(open, enabled,
                    (num(data, "pendingMediaRequests") + num(data, "pendingStorageRequests")).toInt().toString(),
                    "summary_requests".fc(), "requests", when {
                        num(data, "pendingMediaRequests") == 0.0 && num(data, "pendingStorageRequests") > 0.0 -> "storage_requests"
                        else -> "requests"
                    },
                )
                // Shows "?" when the summary is missing, or when issueStatus exists but its state
                // is not "ready". A summary without issueStatus shows the fallback total.
                if ("health" in selected || "alerts" in selected) Metric(open, enabled,
                    if (summary == JsonNull || (issueStatus != JsonNull && str(issueStatus, "state") != "ready")) "?" else serverIssueTotal.toString(),
                    "summary_issues".fc(), "issues", "issues",
                )
            }
            if ("resources" in selected) {
                val resources = obj(data)["resources"] ?: JsonNull
                // CPU shows "?" when the key is missing or JSON null. Otherwise it shows the
                // percentage truncated toward zero.
                val cpu = if (obj(resources)["cpuPercent"] == null || obj(resources)["cpuPercent"] == JsonNull) "?" else "${num(resources, "cpuPercent").toInt()}%"
                // Memory is used/total ×100, truncated. For example, 3 of 8 bytes gives 37.5,
                // shown as 37%. A zero or missing total shows "?" and is never divided by.
                val memory = if (num(resources, "memoryTotalBytes") > 0) "${(num(resources, "memoryUsedBytes") / num(resources, "memoryTotalBytes") * 100).toInt()}%" else "?"
                Text("summary_cpu".fc() + " $cpu · " + "summary_memory".fc() + " $memory", color = p.textSecondary, style = FcType.body.copy(fontSize = 12.sp))
            }
            if (flag(data, "summaryRefreshing")) Text(
                "summary_refreshing".fc(),
                color = p.muted,
                style = FcType.body.copy(fontSize = 12.sp),
            )
        }
    }
}

/**
 * Each tile takes weight 1 in the row, so one to three visible tiles split the width evenly. The
 * whole surface is clickable and calls open(destination). keySuffix sets the test tag
 * "summary:<suffix>" and picks the icon: a download icon for updates, the requests suite icon for
 * requests, and an info icon for anything else.
 */
@Composable
private fun RowScope.Metric(
    open: (String) -> Unit,
    enabled: Boolean,
    value: String,
    label: String,
    keySuffix: String,
    destination: String,
    anomaly: String = "",
) {
    Surface(
        onClick = { open(destination) },
        modifier = Modifier.weight(1f).testTag("summary:$keySuffix"),
        enabled = enabled,
        shape = RoundedCornerShape(17.dp),
        color = p.panel2,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, p.accentOn.copy(alpha = 0.18f)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    when (keySuffix) {
                        "updates" -> FcIcons.download
                        "requests" -> suiteIcon(Destination.REQUESTS)
                        else -> FcIcons.info
                    },
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = p.accentOn,
                )
                Text(value, style = FcType.item)
            }
            Text(label, color = p.textSecondary, style = FcType.body.copy(fontSize = 12.sp))
            // A blank anomaly, the default, leaves out the third line. Tiles can therefore differ
            // in height, which is why the calling row aligns them to the top.
            if (anomaly.isNotBlank()) {
                Text(
                    anomaly,
                    color = p.textSecondary,
                    style = FcType.body.copy(fontSize = 12.sp),
                )
            }
        }
    }
}
