package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me
import kotlinx.coroutines.delay

private val AddBlue = Color(0xFF9CCBF5)
private val AddGreen = Color(0xFFA6DBA6)
private val AddOrange = Color(0xFFF2BC8A)
private val AddPurple = Color(0xFFDCB4E8)

/** Storage usage card: used/quota text, a bar split by category, and a per-category legend. */
@Composable
fun HomeSpace(
    model: AppViewModel,
    me: Me,
    ver: Int,
    narrow: Boolean,
    showMyFiles: (String) -> Unit,
) {
    // Bumping this changes the request key below, which forces a fresh fetch.
    var refresh by remember { mutableIntStateOf(0) }
    // Any change in account, ver or refresh starts a new request.
    val stats = remote(Triple(me.id, ver, refresh)) { model.service.requestJson("GET", "/api/storage/usage") }
    // While the server reports a refresh in progress, reload the stats again after a short wait.
    LaunchedEffect(flag(stats.value, "refreshing"), refresh) {
        if (flag(stats.value, "refreshing")) {
            delay(5_000)
            refresh += 1
        }
    }
    val good = !stats.loading && stats.error == null
    // While loading or after an error, the account's own figure is shown instead.
    val used = if (good) num(stats.value, "usageBytes").toLong() else me.usageBytes
    // Use the account's own quota until the stats have loaded; after that, zero means no quota.
    val quota = if (good) num(stats.value, "quotaBytes").toLong() else me.quotaBytes
    // Category order + swatch — drives both the segmented bar and the labels.
    val order = mapOf(
        "photos" to AddBlue,
        "videos" to AddOrange,
        "audio" to AddPurple,
        "documents" to AddGreen,
        "other" to Color(0xFFB4C3D1),
    )
    val cats = obj(stats.value)["categories"]
    // Keeps the map's declared order and drops categories that are missing, zero, or absent when
    // categories is null.
    val present = order.keys.filter { (cats?.let { c -> num(c, it) } ?: 0.0) > 0 }
    // The card opens the file list only in the narrow layout.
    Frost(
        Modifier.fillMaxWidth().testTag("home:manage-storage"),
        onClick = if (narrow) ({ showMyFiles("all") }) else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fc("home_space"), color = p.text, style = FcType.item, modifier = Modifier.weight(1f))
            Text(
                if (quota > 0) {
                    fc("home_space_of").fill(
                        "used" to model.formatSize(used),
                        "total" to model.formatSize(quota),
                    )
                } else {
                    model.formatSize(used)
                },
                color = p.textSecondary,
                style = FcType.body,
                modifier = Modifier.testTag("home:storage-used"),
            )
        }
        // Fixed-height track; each segment is its category's share of the quota, or of the used
        // space when there is no quota.
        Row(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(p.text.copy(alpha = 0.10f)),
            verticalAlignment = Alignment.Top,
        ) {
            // Floor of 1 byte keeps the division finite when both quota and used are zero. With a
            // 10 GB quota, 2.5 GB of photos gives a weight of 0.25.
            val den = (if (quota > 0) quota else used).coerceAtLeast(1L).toFloat()
            // Weights sum to at most 1; each segment is clamped so its weight stays in range.
            val raw = present.associateWith { ((cats?.let { c -> num(c, it) } ?: 0.0) / den).toFloat().coerceIn(0f, 1f) }
            var remaining = 1f
            present.forEach { key ->
                val w = raw.getValue(key).coerceAtMost(remaining)
                // Compose rejects a weight of zero or less, so empty segments are skipped.
                if (w > 0f) {
                    Box(Modifier.fillMaxHeight().weight(w).background(order.getValue(key)))
                    remaining -= w
                }
            }
            // The rest of the track stays empty.
            if (remaining > 0.001f) {
                Spacer(Modifier.weight(remaining))
            }
        }
        // Legend: a button for each present category, which opens the workspace at it.
        if (present.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { HomeSpaceFlowContent(present, showMyFiles, narrow, order, model, cats)(this) }
        }
    }
}
