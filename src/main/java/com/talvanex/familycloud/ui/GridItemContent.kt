/*
 * Builds the per-index content lambda for a lazy grid: each index picks one entry of rows and
 * draws it as a month header row, or hands it to Tile along with the view model and reload tick;
 * every index must fall inside rows.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Turns the flattened photo rows into grid items — a month header with its photo count, or a
 * Tile.
 */
internal fun gridItemContent(
    rows: List<GridRow>,
    vm: AppViewModel,
    reloadTick: Int,
): @Composable LazyGridItemScope.(Int) -> Unit = { i ->
    when (val row = rows[i]) {
        is GridRow.Header -> Row(
            Modifier.padding(top = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header shows the month label, then an 8 dp gap, then the photo count in the
            // muted meta style.
            Text(row.month, color = P.text, style = FcType.item)
            Spacer(Modifier.width(8.dp))
            Text(row.count.toString(), color = P.muted, style = FcType.meta)
        }
        is GridRow.Tile -> Tile(vm, row, reloadTick)
    }
}
