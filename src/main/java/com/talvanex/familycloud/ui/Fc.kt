package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The UI's string lookup: fc("files") is the string resource fa_files. A key with no resource
 * shows as the key itself rather than crashing the screen.
 */
fun fc(context: Context, key: String): String {
    val id = context.resources.getIdentifier("fa_$key", "string", context.packageName)
    return if (id == 0) key else context.getString(id)
}

@JvmName("fcOf") fun Context.fc(key: String): String = fc(this, key)

/** Fills each {name} of the text in turn: fc("photos_view_year", "year" to 2024). */
fun Context.fc(key: String, vararg pairs: Pair<String, Any>): String =
    pairs.fold(fc(this, key)) { s, (k, v) -> s.replace("{$k}", "$v") }

@Composable fun fc(key: String): String = fc(LocalContext.current, key)

@JvmName("fcKey") @Composable fun String.fc(): String = fc(this)

/** Small rounded icon tile. [content] draws the glyph, centered. */
@Composable
fun IconTile(
    tint: Color,
    size: Int = 44,
    radius: Int = 12,
    content: @Composable () -> Unit,
) {
    // The tint gradient is applied after raisedSurface, so it sits inside the clipped shape. It
    // runs diagonally from 24% tint down to transparent.
    Box(
        Modifier
            .size(size.dp)
            .raisedSurface(RoundedCornerShape(radius.dp))
            .background(Brush.linearGradient(listOf(tint.copy(alpha = 0.24f), Color.Transparent))),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** File-kind badge: the extension (at most four letters, "FILE" if blank) in a tinted tile. */
@Composable
fun KindBadge(ext: String, tint: Color) {
    IconTile(tint = tint) {
        // The label is capped at four characters, so "NUMBERS" shows as "NUMB", and a blank or
        // whitespace-only extension shows as "FILE". One line with Clip means a wide label is cut
        // off instead of wrapping inside the 44dp tile.
        Text(
            text = ext.ifBlank { "FILE" }.take(4),
            style = FcType.label,
            color = tint,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}

/** Accent color per file type */
@Composable
fun kindTint(ext: String): Color =
    when (ext.uppercase()) {
        "CSV", "XLS", "XLSX", "NUMBERS" -> p.tealOn
        "MD", "PDF", "DOC", "DOCX", "TXT" -> p.accentOn
        "PNG", "JPG", "JPEG", "HEIC", "GIF", "WEBP", "MP4", "MOV" -> p.accentOn
        "ZIP", "7Z", "RAR", "TGZ", "TAR", "GZ", "MORBAK" -> p.goldOn
        else -> p.muted
    }

/** Frosted-glass chrome: a glass fill with a white edge and an inner top highlight. */
fun Modifier.glassChrome(shape: Shape): Modifier = composed {
    val pal = LocalPalette.current
    // The highlight falls from strong at the top to 30% of it at 0.34 (dark: 0.22 becomes 0.066),
    // and is gone by 0.62.
    val strong = if (pal.isDark) 0.22f else 0.50f
    Modifier
        .background(pal.glassBar, shape)
        .border(1.dp, Color.White.copy(alpha = if (pal.isDark) 0.40f else 0.70f), shape)
        .background(
            Brush.verticalGradient(
                0.0f to Color.White.copy(alpha = strong),
                0.34f to Color.White.copy(alpha = strong * 0.30f),
                0.62f to Color.Transparent,
            ),
            shape,
        )
}

/**
 * Raised card surface that does not change the element's size. Composes three layers, all
 * bounded to the same rounded [shape]:
 *   1) a soft drop shadow
 *   2) a vertical gradient fill lightened toward the top
 *   3) a 1dp top-lit sheen + hairline ring
 * and clips the content to [shape].
 * [selected] blends the fill toward the accent; [level] > 1 deepens the shadow.
 */
fun Modifier.raisedSurface(shape: Shape, selected: Boolean = false, level: Int = 1): Modifier = composed {
    val pal = LocalPalette.current
    // A selected card is blended toward the accent color.
    val base = if (selected) lerp(pal.panel, pal.accentOn, 0.16f) else pal.panel
    // The top is lightened 14% toward the accent in dark mode and 4.5% in light mode.
    val top = lerp(base, pal.accentOn, if (pal.isDark) 0.14f else 0.045f) // faint top-down gradient
    val hi = if (pal.isDark) 0.32f else 0.95f
    // Shadow elevation scales with level; the card's bounds stay the same.
    val elevation = if (level > 1) 10.dp else 5.dp
    // The shadow draws outside the layout bounds and does not resize the element. The trailing
    // clip only affects content placed after this modifier, so the shadow and ring stay visible.
    shadow(
        elevation = elevation,
        shape = shape,
        clip = false,
        ambientColor = Color.Black.copy(alpha = 0.28f),
        spotColor = Color.Black.copy(alpha = 0.55f),
    )
        .background(
            Brush.verticalGradient(
                0.0f to top,
                0.38f to lerp(base, top, 0.38f),
                1.0f to base,
            ),
            shape,
        )
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = hi), pal.hairlineStrong, pal.hairline)),
            shape = shape,
        )
        .clip(shape)
}
