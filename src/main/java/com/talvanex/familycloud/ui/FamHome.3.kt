/*
 * Builds a status row from the hub's attention list, where the count of non-info entries picks the
 * label, icon and colour, and a tap reports that count.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// Home server status row: fetches the hub state, refreshes it every minute and keeps
// the last good result while a reload is running or has failed.
@Composable
fun HomeServerLine(model: AppViewModel, clickable: Boolean, onSelect: (String) -> Unit) {
    // Bumping this counter restarts the timer below and changes the key passed to remote.
    val reloadKey = remember { mutableIntStateOf(0) }
    val hub = remote(reloadKey.intValue) { model.service.requestJson("GET", "/api/admin/hub") }
    // Each increment changes this effect's key, so the old coroutine is cancelled and a new one
    // waits another 60 seconds, which makes a repeating loop.
    LaunchedEffect(reloadKey.intValue) { delay(60_000); reloadKey.intValue += 1 }
    val health = remember { mutableStateOf<JsonElement>(JsonNull) }
    // Runs after a successful composition, so only a finished, error-free response replaces the
    // cached copy.
    SideEffect { if (!hub.loading && hub.error == null) health.value = hub.value }
    // Until the first success the cache still holds JsonNull, which selects the checking label.
    val value = if (!hub.loading && hub.error == null) hub.value else health.value
    val attention = rows(value, "attention")
    val flagged = attention.count { it.str("severity") != "info" }
    val title = when {
        value == JsonNull -> fc("home_server_checking")
        // For example, three flagged rows give the plural label with n filled in as 3.
        flagged > 0 -> if (flagged == 1) fc("home_server_one") else fc("home_server_many").fill("n" to flagged)
        else -> fc("home_server_ok")
    }
    val color = if (flagged > 0) HubColor.problem else HubColor.good
    Row(verticalAlignment = Alignment.Top) {
        // When clickable is false, onClick is null; otherwise a tap passes the count as text, such
        // as "2".
        Frost(
            Modifier.testTag("home:server"),
            radius = 22.dp,
            padding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            onClick = if (clickable) { { onSelect(flagged.toString()) } } else null,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (flagged > 0) "▲" else "●", color = color, fontSize = 12.sp)
                Text(title, color = P.text, style = FcType.body)
                Text("›", color = P.textSecondary)
            }
        }
    }
}
