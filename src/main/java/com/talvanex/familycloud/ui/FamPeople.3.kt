/*
 * Renders one family member as a tappable card built from a JSON user object: an initial-letter
 * avatar, the name, the username with a role label, a status line and a storage meter. PersonRow
 * reads the fields it needs and hands the same object to AllowanceMeter. AllowanceMeter shows the
 * usage and quota bytes as text and as a progress bar.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

@Composable
fun PersonRow(vm: AppViewModel, user: JsonElement, onClick: () -> Unit) {
    // Falls back to the username when displayName is blank, so the heading and avatar letter still
    // have text.
    val name = str(user, "displayName").ifBlank { str(user, "username") }
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().raisedSurface(MaterialTheme.shapes.large).testTag("person:${str(user, "id")}"),
        shape = MaterialTheme.shapes.large,
        color = Color.Transparent,
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).background(P.accentOn.copy(alpha = 0.16f), shape = CircleShape), contentAlignment = Alignment.Center) {
                // If both names are blank, take(1) gives an empty string and the circle shows no
                // letter.
                Text(name.take(1).uppercase(), style = FcType.title, color = P.accentOn)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(name, style = FcType.item)
                Text(
                    "${str(user, "username")} · ${fc(if (flag(user, "isAdmin")) "people_role_owner" else "people_role_member")}",
                    style = FcType.meta,
                    color = P.textSecondary,
                )
                Text(
                    fc(
                        when {
                            // Branch order matters: a user flagged both deleting and disabled
                            // shows as deleting, because the first matching branch wins.
                            flag(user, "deleting") -> "people_status_deleting"
                            flag(user, "disabled") -> "people_status_blocked"
                            else -> "people_status_active"
                        },
                    ),
                    style = FcType.meta,
                )
                AllowanceMeter(vm, user)
            }
            Text("›", style = FcType.title)
        }
    }
}

@Composable
internal fun AllowanceMeter(model: AppViewModel, item: JsonElement) {
    val used = num(item, "usageBytes")
    val limit = num(item, "quotaBytes")
    Text("${model.formatSize(used.toLong())} / ${model.formatSize(limit.toLong())}", style = FcType.meta, color = P.textSecondary)
    // Without a quota the bar is full as soon as anything is used.
    val progress = remember(limit, used) { { if (limit > 0) (used / limit).toFloat().coerceIn(0f, 1f) else if (used > 0) 1f else 0f } }
    // For example, 3 GB used against a 2 GB limit gives 1.5, which is clamped to 1f, so going over
    // the quota shows a full bar.
    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
}
