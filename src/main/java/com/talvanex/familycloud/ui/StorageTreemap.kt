/*
 * Lays out storage items as a squarified-style treemap of colored tiles, with a two-column legend
 * below it. storageRectangles sorts items by size and recursively bisects a 2:1 area into
 * fractional rectangles. StorageTreemap then scales those fractions by the measured box size to
 * place each tile. It shares the rectangle list and the color rule with the legend, so tiles and
 * legend rows always match in order and color.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Category colors keyed by item kind; any kind missing here falls back to the "other" entry.
 */
private val colors = mapOf(
    "tv" to Color(0xFFB9A0F5),
    "movies" to Color(0xFF81BAFF),
    "audio" to Color(0xFF72D4DC),
    "media" to Color(0xFF8BA7DA),
    "personal" to Color(0xFFF0AC83),
    "family" to Color(0xFFF1A7CB),
    "downloads" to Color(0xFFEFAF6F),
    "software" to Color(0xFFA2CAD7),
    "other" to Color(0xFFAAB2C3),
    "free" to Color(0xFF78C9A6),
    "reserved" to Color(0xFFB5AC9E),
    "photos" to Color(0xFFF1A7CB),
    "videos" to Color(0xFF81BAFF),
    "documents" to Color(0xFFF0D17E),
    "os" to Color(0xFF81BAFF),
    "containers" to Color(0xFFB9A0F5),
    "system_apps" to Color(0xFF72D4DC),
    "logs" to Color(0xFFEFAF6F),
    "cache" to Color(0xFFA2CAD7),
    "system_home" to Color(0xFFF1A7CB),
)

/**
 * Palette cycled for items that carry a personId, so each person keeps a stable color regardless
 * of kind.
 */
private val personColors = listOf(
    Color(0xFFF0D17E), Color(0xFFFFBC98), Color(0xFFFFE2A4), Color(0xFFFFC5BD), Color(0xFFD8CF85),
)

/**
 * Returns one rectangle per item with positive bytes, in descending size order, with every
 * coordinate a fraction of the unit square.
 */
internal fun storageRectangles(items: List<StorageMapItem>): List<StorageRectangle> {
    // Zero or negative items are dropped, so an empty or all-zero input yields an empty list and
    // split is never called.
    val data = items.filter { it.bytes > 0 }.sortedByDescending { it.bytes }
    val result = mutableListOf<StorageRectangle>()
    // Splits data[from, to) into two groups of roughly equal size along the longer side;
    // the layout space is 2 wide so halving x and w normalises it to the unit square.
    fun split(from: Int, to: Int, total: Double, x: Double, y: Double, w: Double, h: Double) {
        // A single item fills its whole region, which ends the recursion.
        if (to - from == 1) {
            result += StorageRectangle(data[from], (x / 2).toFloat(), y.toFloat(), (w / 2).toFloat(), h.toFloat())
            return
        }
        // Greedily grows the first group while adding the next item brings its sum closer to half
        // the total. The next < to - 1 bound always leaves at least one item for the second group.
        var next = from + 1
        var first = data[from].bytes.toDouble()
        // Example: bytes [6,3,2,1], total 12. Adding 3 to 6 moves the sum from 6 to 9, which is
        // farther from 6, so the first group is [6] alone with fraction 0.5.
        while (next < to - 1 && abs(first + data[next].bytes - total / 2) < abs(first - total / 2)) {
            first += data[next].bytes
            next++
        }
        // Cutting across the longer side keeps tiles closer to square. In the example, [6] takes
        // the left half of the 2×1 area, and [3,2,1] is split again in the right half.
        val fraction = first / total
        if (w >= h) {
            split(from, next, first, x, y, w * fraction, h)
            split(next, to, total - first, x + w * fraction, y, w * (1 - fraction), h)
        } else {
            split(from, next, first, x, y, w, h * fraction)
            split(next, to, total - first, x, y + h * fraction, w, h * (1 - fraction))
        }
    }
    // The initial area is 2 wide by 1 tall, matching the 2:1 aspect ratio of the box that draws
    // it.
    if (data.isNotEmpty()) split(0, data.size, data.sumOf { it.bytes }.toDouble(), 0.0, 0.0, 2.0, 1.0)
    return result
}

private fun color(item: StorageMapItem): Color {
    // A person item takes its color from the palette at personId modulo the palette size, before
    // any kind lookup.
    item.personId?.let { return personColors[(it % personColors.size).toInt()] }
    return colors[item.kind] ?: colors.getValue("other")
}

@Composable
internal fun StorageTreemap(
    vm: AppViewModel,
    items: List<StorageMapItem>,
    enabled: Boolean,
    label: @Composable (StorageMapItem) -> String,
    open: (StorageMapItem) -> Unit,
) {
    // Layout is recomputed only when the items list changes.
    val rectangles = remember(items) { storageRectangles(items) }
    val ink = Color(0xFF141B26)
    val panel = P.panel
    // The aspect ratio of 2 makes maxWidth and maxHeight scale the unit-square fractions without
    // distortion.
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(7.dp)).testTag("storage-map:treemap")) {
        rectangles.forEach { (item, left, top, width, height) ->
            val tileWidth = maxWidth * width
            val tileHeight = maxHeight * height
            // Tiles thinner than half a dp in either direction are not drawn, but they still
            // appear in the legend.
            if (tileWidth < 0.5.dp || tileHeight < 0.5.dp) return@forEach
            // Only tiles at least 48dp on both sides can be clicked and get a tile test tag;
            // smaller tiles can be opened from their legend row.
            val natural = enabled && tileWidth >= 48.dp && tileHeight >= 48.dp
            Box(
                Modifier
                    .absoluteOffset(maxWidth * left, maxHeight * top)
                    .size(tileWidth, tileHeight)
                    .clip(RoundedCornerShape(0.dp))
                    .background(color(item))
                    .border(0.5.dp, panel)
                    .then(
                        if (natural) Modifier.clickable { open(item) }.testTag("storage-map:tile:${item.key}")
                        else Modifier
                    ),
            ) {
                // Text appears only when the tile is large enough to show a label line and a size
                // line.
                if (tileWidth >= 72.dp && tileHeight >= 42.dp) Column(
                    Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
                ) {
                    Text(label(item), color = ink, style = FcType.item, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(vm.formatSize(item.bytes.toLong()), color = ink, style = FcType.meta, maxLines = 1)
                }
            }
        }
    }
    // The legend shows two entries per row, in the same size order as the tiles.
    rectangles.chunked(2).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Person items are tagged by disk key and all other items by category kind.
            pair.forEach { (item) ->
                Row(
                    Modifier.weight(1f).heightIn(min = 48.dp)
                        .clickable(enabled = enabled) { open(item) }
                        .testTag("storage-map:${item.personId?.let { "disk-${item.key}" } ?: "category:${item.kind}"}")
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Box(Modifier.size(9.dp).background(color(item), RoundedCornerShape(2.dp)))
                    Column(Modifier.weight(1f)) {
                        Text(label(item), style = FcType.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(vm.formatSize(item.bytes.toLong()), style = FcType.meta, color = P.textSecondary)
                    }
                }
            }
            // A lone final entry gets an equal-weight spacer, so it keeps half the row width like
            // the others.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
