/*
 * Shows a home-screen card summarizing camera backup for the given user. A ticking counter makes
 * the enabled flag, waiting reason and phase be read from CameraBackup again every five seconds.
 * Per-user verified and pending counts stream from the originals stats flow. From these the card
 * picks a label, a tone colour and a subtitle, and it only calls onOpen when canManage is true.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.data.CameraBackup
import com.talvanex.familycloud.data.CameraBackupDb
import com.talvanex.familycloud.data.CameraBackupStats
import kotlinx.coroutines.delay

@Composable
internal fun HomeBackup(me: Me, canManage: Boolean, onOpen: () -> Unit) {
    val ctx = LocalContext.current
    // tick is only a key: each increment invalidates the remember blocks keyed on it, so those
    // reads run again.
    var tick by remember { mutableIntStateOf(0) }
    // Re-read the backup state every five seconds while the card is shown.
    LaunchedEffect(Unit) { while (true) { delay(5_000); tick++ } }

    val enabled = remember(tick) { CameraBackup.enabled(ctx) }
    val waiting = remember(tick, me.id) { CameraBackup.waiting(ctx, me.id) }
    val progress = remember(tick) { CameraBackup.prefs(ctx).getString("phase", "") ?: "" }
    // Keyed on me.id only, so ticks never rebuild the flow; stats is null until its first
    // emission, which makes both counts 0.
    val statsFlow = remember(me.id) { CameraBackupDb.get(ctx).originals().stats(me.id) }
    val stats: CameraBackupStats? by statsFlow.collectAsState(null)

    // Cases are checked in order: off beats everything, then blocking waits or a retry phase, then
    // any other wait, then an active phase, else safe. For example, enabled with waiting "album"
    // shows attention even while the phase is "uploading".
    val (labelRes, tone) = when {
        !enabled -> "home_backup_off" to HubColor.warning
        waiting in listOf("permission", "account", "album") || progress == "retry" -> "home_backup_attention" to HubColor.problem
        waiting != null -> "home_backup_waiting" to HubColor.warning
        progress in listOf("checking", "destination", "scanning", "preparing", "uploading", "verifying", "dates") -> "home_backup_working" to HubColor.info
        else -> "home_backup_safe" to HubColor.good
    }
    val verified = stats?.verified ?: 0L
    val pending = stats?.pending ?: 0L
    val subtitle = when {
        !enabled -> fc("home_backup_off_sub")
        // A waiting value of "off" falls through to the count lines.
        waiting != null && waiting != "off" -> fc("backup_state_$waiting")
        // Counts use the default locale's grouping, so verified 12345 and pending 7 fill n with
        // "12,345" and w with "7".
        pending > 0L -> fc("home_backup_counts_waiting").fill("n" to "%,d".format(verified), "w" to "%,d".format(pending))
        else -> fc("home_backup_counts").fill("n" to "%,d".format(verified))
    }
    Frost(
        modifier = Modifier.fillMaxWidth().testTag("home:backup"),
        onClick = onOpen.takeIf { canManage },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(tone.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph follows the label key, so off and waiting share the hollow circle. In
                // dark theme it takes the tone colour, otherwise the plain text colour.
                Text(
                    when (labelRes) {
                        "home_backup_safe" -> "✓"
                        "home_backup_working" -> "↑"
                        "home_backup_attention" -> "▲"
                        else -> "○"
                    },
                    color = if (p.isDark) tone else p.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // weight(1f) gives the text column the remaining width, which keeps the chevron at the
            // right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(fc(labelRes), color = p.text, style = FcType.item)
                Text(subtitle, color = p.textSecondary, style = FcType.meta)
            }
            Text("›", color = p.textSecondary)
        }
    }
}
