package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One row of home tiles, shown as a single lazy list item. Each tile takes an
 * equal `weight(1f)` slot, and a row with fewer tiles than [columns] is padded
 * with `weight(1f)` spacers rather than stretching its tiles to fill the row.
 *
 * [items] holds the tiles of every row, precomputed by the caller; [index]
 * picks the row to draw.
 */
class FamHomeTileRow(
    private val items: List<List<Destination>>,
    private val columns: Int,
    private val pending: Int,
    private val preview: Boolean,
    private val navigate: (Destination) -> Unit,
    private val style: FamStyle,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid row of items, or this throws IndexOutOfBoundsException.
        val rowItems = items[index]
        // Four-column icon tiles use a tighter 6dp gap; fuller tiles get 12dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (columns == 4) 6.dp else 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A row with more tiles than columns gets no spacers, since repeat with a negative
            // count runs zero times.
            rowItems.forEach { dest ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Only the ADMIN tile carries the pending count as its badge; every other tile
                    // gets zero.
                    val pendingCount = if (dest == Destination.ADMIN) pending else 0
                    // Four columns use icon tiles; otherwise full tiles laid out
                    // according to the style's home tile layout.
                    if (columns == 4) HomeIconTile(dest, pendingCount, enabled = !preview) { navigate(dest) }
                    else HomeTile(dest, style.homeTileLayout, pendingCount, enabled = !preview) { navigate(dest) }
                }
            }
            // Pad a short row out to [columns] so its tiles keep the
            // same width as a full row.
            repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

@Composable internal fun LazyItemScope.TileRow(row: List<Destination>, columns: Int, pending: Int, preview: Boolean, navigate: (Destination) -> Unit, style: FamStyle) =
    FamHomeTileRow(listOf(row), columns, pending, preview, navigate, style)(this, 0)
