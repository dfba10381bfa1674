/*
 * Draws one home-screen tile for a destination in Compose, choosing between a single-row layout
 * and a stacked layout from a plain string. Any value other than "list" takes the stacked branch,
 * and "compact" only shrinks the padding and the stacked label.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Frosted home-screen tile for one destination with its icon, label and badge. The "list"
// layout draws a single row; the other layouts put the label below the icon row.
@Composable
fun HomeTile(
    to: Destination,
    layout: String,
    badge: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled tile passes null instead of the click handler; the test tag is "home:" followed
    // by the destination key.
    Frost(
        Modifier
            .fillMaxWidth()
            .testTag("home:${to.key}"),
        onClick = if (enabled) onClick else null,
        padding = PaddingValues(if (layout == "compact") 12.dp else 16.dp),
    ) {
        // The layout string is matched exactly, so an unknown value such as "grid" gets the
        // stacked tile with 16 dp padding and a 16 sp label.
        if (layout == "list") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Icon(suiteIcon(to), null, tint = p.accentOn, modifier = Modifier.size(26.dp))
                // Weight 1f lets the label fill the spare width, which pushes the badge and
                // chevron to the row's end.
                Text(fc(to.key), style = FcType.item, color = p.text, modifier = Modifier.weight(1f))
                // The badge appears only for counts above zero.
                if (badge > 0) {
                    Badge { Text(badge.toString()) }
                }
                Text("›", color = p.textSecondary)
            }
        } else {
            // SpaceBetween keeps the icon at the start and any badge at the far end.
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Icon(suiteIcon(to), null, tint = p.accentOn, modifier = Modifier.size(26.dp))
                if (badge > 0) Badge { Text(badge.toString()) }
            }
            // The label is capped at two lines and ends in an ellipsis when it runs longer.
            Text(
                fc(to.key),
                color = p.text,
                fontSize = if (layout == "compact") 13.sp else 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
