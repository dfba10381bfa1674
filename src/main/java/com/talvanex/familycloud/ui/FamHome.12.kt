/*
 * Renders one home-screen tile as a Compose column whose whole area acts as a single button, and
 * it keeps no state of its own. The caller supplies the destination, the badge count, the enabled
 * flag and the click handler. The destination drives the test tag, the icon from suiteIcon and the
 * label from fc. P.isDark switches the box fill, the border highlight and the icon tint between
 * two looks.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one clickable home tile: a suite icon in a gradient box, an optional badge,
// and the tile's label.
@Composable
internal fun HomeIconTile(to: Destination, badge: Int, enabled: Boolean, onClick: () -> Unit) {
    // The 18dp shape is shared by the shadow, the clip and the border, so all three follow one
    // outline.
    val shape = RoundedCornerShape(18.dp)
    val dark = P.isDark
    // Order matters here: clip comes before clickable, so the press ripple stays inside the 16dp
    // rounded corners. Padding comes after clickable, so the 6dp vertical margin is still part of
    // the touch area. The test tag is home: followed by the destination key.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp)
            .testTag("home:${to.key}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge is drawn only for counts above zero, so zero or a negative count shows nothing
        // and a count of 3 shows the text 3.
        BadgedBox(
            badge = {
                if (badge > 0) Badge { Text("$badge") }
            },
        ) {
            // The shadow runs before the clip with clip = false, so it falls outside the rounded
            // box instead of being cut off. The second background paints the solid theme fill over
            // the gradient, and the border comes last so it sits on top.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .shadow(
                        elevation = 10.dp,
                        shape = shape,
                        clip = false,
                        spotColor = Color.Black.copy(alpha = 0.5f),
                    )
                    .clip(shape)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFFD6E2EE).copy(alpha = 0.20f),
                                Color(0xFFD6E2EE).copy(alpha = 0.06f),
                                Color(0xFFD6E2EE).copy(alpha = 0.10f),
                            ),
                        ),
                    )
                    .background(if (dark) Color(0x6612202E) else Color(0x99FFFFFF))
                    .border(
                        1.dp,
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = if (dark) 0.50f else 0.90f),
                                Color.White.copy(alpha = 0.12f),
                                Color.Black.copy(alpha = 0.20f),
                            ),
                        ),
                        shape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Dark mode uses a fixed light tint, and light mode takes the tint from
                // P.accentOn.
                val tint = if (dark) Color(0xFFF4F8FB) else P.accentOn
                // The content description is null, so the icon is treated as decorative and the
                // label text below names the tile.
                Icon(
                    suiteIcon(to),
                    null,
                    Modifier.size(26.dp),
                    tint = tint,
                )
            }
        }
        // The label keeps to one line and ends in an ellipsis when it is wider than the tile.
        Text(
            fc(to.key),
            style = FcType.meta.copy(fontSize = 12.5.sp),
            color = P.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
