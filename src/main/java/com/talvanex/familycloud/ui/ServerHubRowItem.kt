/*
 * Renders a server summary row of three equal-width chips for drives, apps and offsite backup,
 * reading every figure from the JSON element given at construction. Each chip derives its status
 * text and colour from the same condition, and all three call the open callback with "fix" when
 * clicked.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class ServerHubRowItem(
    private val data: JsonElement,
    private val open: (String) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Server stats row ─ three glanceable metrics, each coloured by severity.
        val drives = rows(data, "drives")
        // A drive counts as at risk when its health object's state is "worn" or "failing"; the
        // JsonNull fallback keeps the lookup going when a drive has no health entry.
        val drivesAtRisk = drives.count { listOf("worn", "failing").contains(str(obj(it)["health"] ?: JsonNull, "state")) }
        val drivesOffline = drives.count { !flag(it, "connected") }
        val backup = obj(obj(data)["backups"] ?: JsonNull)["offsite"] ?: JsonNull
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatChip(
                modifier = Modifier.weight(1f), caption = fc("hub_drives"),
                value = fc("hub_drives_connected").fill("n" to drives.count { flag(it, "connected") }),
                status = when {
                    // Offline outranks wear: with one disconnected drive and one worn drive, the
                    // chip reports one offline drive in the problem colour and does not mention
                    // the worn one.
                    drivesOffline > 0 -> "▲ " + fc("hub_drives_off").fill("n" to drivesOffline)
                    drivesAtRisk > 0  -> "◆ " + fc("hub_drives_worn").fill("n" to drivesAtRisk)
                    else              -> "✓ " + fc("health_healthy")
                },
                color = when {
                    drivesOffline > 0 -> HubColor.problem
                    drivesAtRisk > 0  -> HubColor.warning
                    else              -> HubColor.good
                },
                testTag = "hub:chip:drives", onClick = { open("fix") },
            )
            // Both counts are read as numbers and truncated to Int before comparison.
            val running = num(data, "appsRunning").toInt(); val total = num(data, "appsTotal").toInt()
            StatChip(
                modifier = Modifier.weight(1f), caption = fc("hub_apps"),
                value = fc("hub_apps_running").fill("running" to running, "total" to total),
                status = if (running >= total) "● " + fc("state_running") else "▲ " + fc("state_stopped"),
                color = if (running >= total) HubColor.good else HubColor.problem,
                testTag = "hub:chip:apps", onClick = { open("fix") },
            )
            val backupState = str(backup, "state")
            StatChip(
                modifier = Modifier.weight(1f), caption = fc("hub_backup"),
                value = if (num(backup, "lastSuccessAt") > 0)
                    ago(num(backup, "lastSuccessAt")) else "–",
                status = (if (backupState == "ok") "✓ " else "▲ ") +
                    fc("hub_backup_" + backupState.ifBlank { "unknown" }),
                color = if (backupState == "ok") HubColor.good else HubColor.problem,
                testTag = "hub:chip:backup", onClick = { open("fix") },
            )
        }
    }
}
