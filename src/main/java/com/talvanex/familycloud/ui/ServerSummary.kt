/*
 * Renders the server summary card from a JSON payload, either by handing off to a compact variant
 * or by drawing a full panel whose sections are switched on by keys in `selected`. The full path
 * first derives shared counts (issues, alerts, maintenance problems, disconnected sources and
 * queue items) from the `summary` object, then reuses them across the tiles, alert list and health
 * line. `VolumeUsage` draws each volume with a stacked bar, and `StorageBreakdown` lists the same
 * categories with matching colors by sharing `usageKinds` and `usageColors`. Taps never navigate
 * directly; they call `open` with a destination string.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.text.DateFormat
import java.util.Date

/**
 * Order matters: it sets the left-to-right order of bar segments and, by index, which entry of
 * `usageColors` each category uses.
 */
private val usageKinds = listOf("personal", "family", "media", "downloads", "software", "other")
/**
 * Paired with `usageKinds` by position, so `usageKinds[i]` is always drawn with `usageColors[i]`
 * in both the bar and the breakdown dots.
 */
private val usageColors = listOf(
    Color(0xFF7EAFF4), Color(0xFFA89AE8), Color(0xFFE2B580), Color(0xFF8BC3CE),
    Color(0xFFC49BB7), Color(0xFFA9B480), Color(0xFFB2BBC8), Color(0xFF7B818B),
)

// A value counts as known when the key is present and not JSON null.
private fun known(value: JsonElement, key: String): Boolean = obj(value)[key] != null && obj(value)[key] != JsonNull

/**
 * Entry point for the card; `open` receives destinations such as "overview", "storage", "sources"
 * or "person:<id>", and `refresh` is wired to the refresh button.
 */
@Composable
fun ServerSummaryCard(
    vm: AppViewModel,
    data: JsonElement,
    selected: List<String>,
    enabled: Boolean,
    open: (String) -> Unit,
    refresh: () -> Unit,
    full: Boolean = false,
) {
    // The compact layout is a separate composable; everything below this return applies only to
    // the full card.
    if (!full) {
        CompactServerSummary(vm, data, selected, enabled, open, refresh)
        return
    }
    val context = LocalContext.current
    val content = obj(data)
    val storage = content["summary"] ?: JsonNull
    // When there are no volumes the whole payload stands in as the volume, so `VolumeUsage` reads
    // its fields from the top-level data.
    val volume = rows(storage, "volumes").firstOrNull() ?: data
    val volumes = rows(storage, "volumes")
    val acquisition = obj(storage)["acquisition"] ?: JsonNull
    val services = rows(acquisition, "services")
    // Issues are gathered from every acquisition service and then from the acquisition object
    // itself.
    val issues = services.flatMap { rows(it, "issues") } + rows(acquisition, "issues")
    val maintenance = obj(storage)["maintenance"] ?: JsonNull
    // Only these four maintenance states count as needing attention; any other state is ignored.
    val maintenanceAttention = rows(maintenance, "services").filter { str(it, "state") in listOf("failed", "recovery_required", "review", "rolled_back") }
    val alerts = rows(data, "alerts")
    // A service counts as disconnected unless its `connected` flag is set; indexers add one more
    // only when `indexersConnected` is literally false, so a missing value adds nothing.
    val disconnected = services.count { !flag(it, "connected") } + if (obj(acquisition)["indexersConnected"] == JsonPrimitive(false)) 1 else 0
    val queueAttention = services.sumOf { num(it, "needsAttention").toInt() }
    // For example, 2 issues, 1 alert, 0 maintenance problems, 1 disconnected source and 3 queue
    // items needing attention give 7.
    val needsAttention = issues.size + alerts.size + maintenanceAttention.size + disconnected + queueAttention

    Panel {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title switches to the security heading only when `updates` is the sole
                // selected section.
                Text(fc(if (full && selected == listOf("updates")) "security_title" else "home_admin"), Modifier.weight(1f), style = FcType.item)
                // Refresh is disabled while `summaryRefreshing` is set, so a new refresh cannot
                // start until that flag clears in the data.
                IconButton(
                    onClick = refresh,
                    modifier = Modifier.testTag("summary:refresh"),
                    enabled = enabled && !flag(data, "summaryRefreshing"),
                ) { Icon(Icons.Default.Refresh, contentDescription = null) }
                if (!full) TextButton(
                    onClick = { open("overview") },
                    modifier = Modifier.testTag("summary:details"),
                    enabled = enabled,
                ) { Text(fc("summary_details")) }
            }
            if ("disk" in selected) {
                // The first volume is drawn as primary and the rest follow; every volume opens the
                // storage screen.
                VolumeUsage(vm, volume, primary = true, enabled, full) { open("storage") }
                for (additional in volumes.drop(1)) {
                    VolumeUsage(vm, additional, primary = false, enabled, full) { open("storage") }
                }
            }
            // Without any volumes, a measuring notice replaces the breakdown.
            if ("breakdown" in selected) if (volumes.isEmpty()) {
                Text(fc("summary_measuring"), color = p.textSecondary, style = FcType.body)
            } else {
                StorageBreakdown(vm, volume)
            }
            if ("people" in selected) {
                Text(fc("summary_member_space"), style = FcType.item)
                for (member in rows(data, "members")) {
                    // The numeric id builds both the `person:<id>` destination and the test tag.
                    val memberId = num(member, "id").toLong()
                    Surface(
                        onClick = { open("person:$memberId") },
                        modifier = Modifier.fillMaxWidth().testTag("summary:member:$memberId"),
                        enabled = enabled,
                        shape = RoundedCornerShape(14.dp),
                        color = p.panel2,
                    ) { MemberCardContent(member, context, vm) }
                }
                Text(fc("summary_member_note"), color = p.textSecondary, style = FcType.meta)
            }
            if ("updates" in selected || full) {
                val security = obj(storage)["software"] ?: JsonNull
                // These are the software services under `software`; inside this block they shadow
                // the acquisition `services` used by the health counts and tiles.
                val services = rows(security, "services")
                if (full) ServerSecurityStatus(
                    security,
                    obj(storage)["maintenance"] ?: JsonNull,
                )
                Text(fc("summary_updates"), style = FcType.item)
                if (services.isEmpty()) {
                    Text(fc("summary_update_empty"), style = FcType.body)
                } else {
                    // States other than these three are left out of all three counts, though they
                    // still appear in the list below.
                    val current = services.count { str(it, "state") == "current" }
                    val available = services.count { str(it, "state") == "update_available" }
                    val unknown = services.count { str(it, "state") == "unknown" }
                    Text(context.getString(R.string.fa_summary_current_count, current, available, unknown), style = FcType.body)
                    // Services are listed by name; the full card also lists current ones.
                    for (service in services.sortedBy { str(it, "name") }.filter { full || str(it, "state") != "current" }) {
                        Column(Modifier.fillMaxWidth().testTag("summary:software:" + str(service, "name")), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // Any state other than the two recognised ones is labelled as unknown.
                            val state = when (str(service, "state")) { "current" -> fc("summary_current"); "update_available" -> fc("summary_update_available"); else -> fc("summary_update_unknown") }
                            Text("${str(service, "name")} · $state", style = FcType.body)
                            Text(if (flag(service, "automatic")) fc("security_auto") else fc("security_review"), color = p.textSecondary, style = FcType.meta)
                            // A blank installed or latest version is shown as "?".
                            Text(context.getString(R.string.fa_summary_installed_latest, str(service, "installed").ifBlank { "?" }, str(service, "latest").ifBlank { "?" }), color = p.textSecondary, style = FcType.meta)
                        }
                    }
                }
                // `checkedAt` is passed to `Date(long)` as milliseconds since the epoch and
                // formatted as a short date and time for the default locale.
                if (num(security, "checkedAt") > 0) Text(
                    context.getString(R.string.fa_summary_version_checked, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(num(security, "checkedAt").toLong()))),
                    color = p.textSecondary, style = FcType.meta,
                )
                if (flag(security, "stale")) Text(fc("summary_update_stale"), color = p.danger, style = FcType.meta)
                Text(fc("summary_update_policy"), color = p.textSecondary, style = FcType.meta)
                if (full) Text(fc("summary_update_scope"), color = p.textSecondary, style = FcType.meta)
            }
            // Each tile is a triple of string-key suffix, displayed figure and destination passed
            // to `open`.
            val numericTiles = buildList {
                if ("media_requests" in selected) add(Triple("media_requests", num(data, "pendingMediaRequests").toInt().toString(), "requests"))
                if ("storage_requests" in selected) add(Triple("storage_requests", num(data, "pendingStorageRequests").toInt().toString(), "storage_requests"))
                if (full && "health" in selected && storage != JsonNull) {
                    add(Triple("queue", services.sumOf { num(it, "queueItems").toInt() }.toString(), "sources"))
                    // With 3 sources of which 2 are connected and `indexersConnected` true,
                    // configured is 4 and connected is 3, shown as "3/4"; the indexers count as
                    // configured whenever their value is present and not null.
                    val configured = services.size + if (known(acquisition, "indexersConnected")) 1 else 0
                    val connected = services.count { flag(it, "connected") } + if (flag(acquisition, "indexersConnected")) 1 else 0
                    // The ratio appears only when acquisition is flagged as configured; otherwise
                    // a dash is shown.
                    add(Triple("services", if (flag(acquisition, "configured")) "$connected/$configured" else "—", "sources"))
                }
                // Without a summary object the notices tile shows a dash instead of a count.
                if ("alerts" in selected && (full || "health" !in selected)) add(Triple("notices", if (storage == JsonNull) "—" else needsAttention.toString(), "overview"))
            }
            // Tiles are laid out two per row; three tiles give one full row and one row with a
            // single tile.
            for (pair in numericTiles.chunked(2)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    for ((key, value, destination) in pair) Surface(
                        onClick = { open(destination) },
                        modifier = Modifier.weight(1f).testTag("summary:$key"),
                        enabled = enabled,
                        shape = RoundedCornerShape(14.dp),
                        color = p.panel2,
                    ) { TileContent(title = value, label = key) }
                    // The spacer takes the empty half so a lone tile keeps half width instead of
                    // stretching.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            if (!full && "health" in selected) TextButton(
                onClick = { open("sources") },
                modifier = Modifier.testTag("summary:health"),
                enabled = enabled,
                contentPadding = PaddingValues(0.dp),
            ) { HealthLabel(services, needsAttention) }
            if ("alerts" in selected) {
                // Alerts and issues are read as JSON primitives, so each entry must be a primitive
                // for `jsonPrimitive` not to throw; maintenance problems are formatted as "name:
                // message".
                val messages = alerts.map { it.jsonPrimitive.content } + issues.map { it.jsonPrimitive.content } +
                    maintenanceAttention.map { "${str(it, "name")}: ${str(it, "message")}" }
                // The compact view shows only the first message that is not an update notice.
                for (message in if (full) messages else messages.filterNot { it.startsWith("New update") }.take(1)) Text(message, color = p.textSecondary, style = FcType.body)
            }
            if ("resources" in selected) {
                val resources = obj(data)["resources"] ?: JsonNull
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(fc("summary_cpu"), color = p.textSecondary, style = FcType.meta)
                        // The percentage is truncated, so 37.9 shows as 37%; a missing or null
                        // value shows a dash.
                        Text(if (known(resources, "cpuPercent")) "${num(resources, "cpuPercent").toInt()}%" else "—", Modifier.testTag("summary:cpu"), style = FcType.item)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(fc("summary_memory"), color = p.textSecondary, style = FcType.meta)
                        // Memory is shown as used of total, formatted by the view model.
                        Text(context.getString(R.string.fa_summary_of, vm.formatSize(num(resources, "memoryUsedBytes").toLong()), vm.formatSize(num(resources, "memoryTotalBytes").toLong())), Modifier.testTag("summary:memory"), style = FcType.item)
                    }
                }
            }
            // This note follows the same `summaryRefreshing` flag that disables the refresh
            // button.
            if (flag(data, "summaryRefreshing")) Text(fc("summary_refreshing"), color = p.textSecondary, style = FcType.meta)
            // `measuredAt` is treated like `checkedAt`: epoch milliseconds, shown only when
            // positive.
            if (num(storage, "measuredAt") > 0) Text(
                context.getString(R.string.fa_summary_measured, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(num(storage, "measuredAt").toLong()))),
                color = p.muted,
                style = FcType.meta,
            )
        }
    }
}

/**
 * Draws one volume; primary volumes, the full card and volumes without a known total get the
 * detailed layout, while other secondary volumes get one line of text.
 */
@Composable
internal fun VolumeUsage(model: AppViewModel, volume: JsonElement, primary: Boolean, enabled: Boolean, full: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    // A blank id falls back to "data" in the test tags.
    val volumeId = str(volume, "id")
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("summary:volume:${volumeId.ifBlank { "data" }}"), color = p.panel, enabled = enabled) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (primary || full || !known(volume, "totalBytes")) {
                if (str(volume, "label").isNotBlank()) Text(str(volume, "label"), style = FcType.item)
                // A volume is shown as unavailable when its total is unknown or `available` is
                // literally false.
                if (!known(volume, "totalBytes") || obj(volume)["available"] == JsonPrimitive(false)) Text(fc("summary_unavailable"), style = FcType.body)
                else {
                    val total = num(volume, "totalBytes")
                    val occupied = num(volume, "usedBytes")
                    val available = num(volume, "freeBytes")
                    // Primary volumes use the larger title style for their used-of-total line.
                    Text("${context.getString(R.string.fa_summary_of, model.formatSize(occupied.toLong()), model.formatSize(total.toLong()))} ${fc("summary_used").lowercase()}", Modifier.testTag("summary:used:${volumeId.ifBlank { "data" }}"), style = if (primary) FcType.title else FcType.item)
                    val allocation = obj(volume)["allocation"] ?: JsonNull
                    val reserved = num(volume, "reservedBytes")
                    val trackColor = p.panel2
                    // Stacked usage bar: one segment per category (or a single used segment), then reserved space in gray.
                    Canvas(
                        Modifier
                            .fillMaxWidth()
                            .height(if (primary) 10.dp else 6.dp)
                            .semantics { contentDescription = "${fc(context, "summary_used")} ${model.formatSize(occupied.toLong())}, ${fc(context, "summary_available")} ${model.formatSize(available.toLong())}" },
                    ) {
                        // The track is painted across the full width first, so any space left
                        // after the segments shows as track.
                        drawRect(trackColor)
                        // Nothing is drawn over the track when the total is zero or less, which
                        // also avoids dividing by zero for the scale.
                        if (total > 0) {
                            val scale = size.width / total.toFloat()
                            var cursor = 0f
                            if (allocation != JsonNull) for ((index, kind) in usageKinds.withIndex()) {
                                // With a total of 1000 bytes on a 500 px bar the scale is 0.5, so
                                // 400 personal bytes make a 200 px segment; each width is clamped
                                // to what remains after `cursor`, so overlong categories cannot
                                // run past the end.
                                val width = (num(allocation, kind) * scale).toFloat().coerceAtLeast(0f).coerceAtMost((size.width - cursor).coerceAtLeast(0f))
                                drawRect(usageColors[index], Offset(cursor, 0f), Size(width, size.height))
                                cursor += width
                            } else {
                                // Without an allocation, one segment in the first color shows all
                                // used bytes, clamped to the bar width.
                                cursor = (scale * occupied).toFloat().coerceIn(0f, size.width)
                                drawRect(usageColors[0], Offset(0f, 0f), Size(cursor, size.height))
                            }
                            // Reserved space starts where usage ends and is clamped to the
                            // remaining width, so 200 reserved bytes at scale 0.5 make 100 px only
                            // if at least 100 px are left.
                            val reservedWidth = (scale * reserved).toFloat().coerceIn(0f, (size.width - cursor).coerceAtLeast(0f))
                            drawRect(Color.Gray, Offset(cursor, 0f), Size(reservedWidth, size.height))
                        }
                    }
                    Text("${model.formatSize(available.toLong())} ${fc("summary_available").lowercase()}", color = p.textSecondary, style = FcType.body)
                    // The reserved line appears only when some space is reserved.
                    if (reserved > 0) Text("${fc("summary_reserved")}: ${model.formatSize(reserved.toLong())}", color = p.muted, style = FcType.meta)
                }
            } else {
                Text("${str(volume, "label")}: ${model.formatSize(num(volume, "usedBytes").toLong())} / ${model.formatSize(num(volume, "totalBytes").toLong())} ${fc("summary_used").lowercase()}", color = p.textSecondary, style = FcType.meta)
            }
        }
    }
}

/**
 * Lists the allocation categories of one volume as labelled sizes, two per row, with dots colored
 * to match that category's bar segment.
 */
@Composable
fun StorageBreakdown(vm: AppViewModel, volume: JsonElement) {
    val context = LocalContext.current
    val allocation = obj(volume)["allocation"] ?: JsonNull
    // Zero and negative categories are dropped, and the rest are ordered from largest to smallest.
    val categories = usageKinds
        .filter { num(allocation, it) > 0 }
        .sortedByDescending { num(allocation, it) }
    for (pair in categories.chunked(2)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            for (category in pair) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The color is looked up by the category's position in `usageKinds`, not by
                    // its position in the sorted list, so the dot matches the bar.
                    Canvas(Modifier.size(7.dp)) { drawCircle(usageColors[usageKinds.indexOf(category)]) }
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(fc("summary_$category"), color = p.textSecondary, style = FcType.meta)
                        Text(vm.formatSize(num(allocation, category).toLong()), Modifier.testTag("summary:category:$category"), style = FcType.item)
                    }
                }
            }
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    // The partial notice shows whenever the volume is not flagged complete, including when the
    // flag is absent.
    if (!flag(volume, "complete")) Text(fc("summary_partial"), color = p.textSecondary, style = FcType.meta)
    if (num(volume, "sharedDownloadBytes") > 0) Text(context.getString(R.string.fa_summary_shared_downloads, vm.formatSize(num(volume, "sharedDownloadBytes").toLong())), color = p.textSecondary, style = FcType.meta)
}

/** A member's space inside the summary's member card: their name, then used of their allowance. */
@Composable
internal fun MemberCardContent(member: JsonElement, context: Context, vm: AppViewModel) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank display name falls back to the username.
        Text(str(member, "displayName").ifBlank { str(member, "username") }, style = FcType.item)
        AllowanceMeter(vm, member)
    }
}

/** A numeric tile's figure, and under it what it counts ("summary_" + its key). */
@Composable
private fun TileContent(title: String, label: String) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = FcType.title)
        Text(fc("summary_$label"), color = p.textSecondary, style = FcType.meta)
    }
}

/** The compact card's health line: sources connected of configured, and what needs attention. */
@Composable
private fun HealthLabel(services: List<JsonElement>, needsAttention: Int) {
    // The line turns to the danger color as soon as anything needs attention; the connected count
    // covers only the given services.
    Text(
        "${fc("summary_services")} ${services.count { flag(it, "connected") }}/${services.size} · ${fc("summary_notices")} $needsAttention",
        color = if (needsAttention > 0) p.danger else p.textSecondary,
        style = FcType.meta,
    )
}
