/*
 * Compose building blocks for the home screen and its add sheet: a section heading, a clickable
 * poster card, and a time-left label formatter. The poster stacks a gradient box, an overlaid
 * title, an optional remote image and an optional progress bar, then shows a caption title and
 * subtitle underneath. The label formatter turns seconds into localized minute or hour-and-minute
 * text.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/** Section heading in the add sheet. */
@Composable
private fun addSheetHeading(label: String) {
    // Only start, top and bottom padding are set, so the heading aligns with the sheet's left
    // inset.
    Kicker(
        fc(label),
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 2.dp),
    )
}

/**
 * Poster card 118dp wide; enabled gates clicks, tag becomes the test tag, and a null progress
 * hides the bar.
 */
@Composable
fun HomePoster(
    model: AppViewModel,
    imageUrl: String,
    title: String,
    subtitle: String,
    progress: Float?,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // One shape feeds both shadow and clip so the shadow follows the same rounded corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .width(118.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled, role = Role.Button, onClick = onClick)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(168.dp)
                .shadow(10.dp, shape)
                .clip(shape)
                .background(Brush.linearGradient(listOf(p.panel2, p.accentOn.copy(alpha = 0.18f)))),
        ) {
            // Box draws children in order, so this title is later covered by a loaded image and
            // shows only when none is drawn.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                color = p.text,
                style = FcType.item,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            // Only paths starting with "/api/" load an image; anything else, including an empty
            // string, leaves the gradient and title visible.
            if (imageUrl.startsWith("/api/")) {
                AsyncImage(
                    model = mediaUrl(model.service, imageUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn after the image so the bar stays on top; coerceIn clamps the fill, e.g. 0.25
            // fills a quarter, 1.4 fills fully, -0.2 fills nothing.
            if (progress != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color.Black.copy(alpha = 0.45f)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(Color(0xFFF2F6FA)),
                    )
                }
            }
        }
        Text(
            title,
            color = p.text,
            style = FcType.meta.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Skipping a blank subtitle also avoids an extra 6dp gap from spacedBy.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                color = p.textSecondary,
                style = FcType.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Time-left label: minutes under an hour, otherwise hours and minutes (at least one minute). */
internal fun leftLabel(context: Context, remainingSeconds: Double): String {
    // Truncates, then floors at one: 30s gives 0 then 1, 119s gives 1, 5400s gives 90.
    val minutes = (remainingSeconds / 60).toInt().coerceAtLeast(1)
    return if (minutes < 60) {
        context.fc("home_left_minutes").fill("m" to minutes)
    } else {
        // 90 minutes fills h=1, m=30; exactly 60 gives h=1, m=0.
        context.fc("home_left_hours").fill("h" to (minutes / 60), "m" to (minutes % 60))
    }
}
