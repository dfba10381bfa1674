/*
 * Draws one lazy-list item as a treemap of folder nodes, where each rectangle's area follows the
 * node's "bytes" value. squarify lays the sizes out in the box's measured dp space, and each
 * returned tile points back to its node by index. Selection and navigation are shared with the
 * caller through two MutableState holders. A first tap on a tile writes its id into selected, and
 * a tap on the already selected tile that has children extends path and clears the selection. The
 * view model formats byte counts for both the captions and the accessibility description.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvanex.familycloud.core.squarify

import kotlinx.serialization.json.JsonElement

/**
 * Holds one level's nodes plus the current selection; sel is matched to tiles only by its "id"
 * string.
 */
internal class TreemapItem(
    private val kids: List<JsonElement>,
    private val inherited: Color?,
    private val sel: JsonElement,
    private val path: MutableState<List<String>>,
    private val selected: MutableState<String?>,
    private val vm: AppViewModel,
    /** How many steps of [path] the walk matched; later, stale steps are dropped on a drill-in. */
    private val depth: Int,
) {
    /**
     * Emits the treemap into the given lazy item scope and returns that same scope, so it must be
     * called from composable code inside a lazy list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.apply {
            BoxWithConstraints(
                Modifier.fillMaxWidth().aspectRatio(1.45f)
                    .clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.3f))
                    .testTag("map:treemap")
            ) {
                // Keyed on the node list and the measured size, so the layout is recomputed only
                // when the data or the box dimensions change, not when a tap merely restyles
                // tiles.
                val tiles = remember(kids, maxWidth, maxHeight) {
                    // Widths and heights go in as raw dp numbers, so tile coordinates come back in
                    // dp and are turned into Dp again with .dp below.
                    squarify(kids.map { it.num("bytes") }, maxWidth.value, maxHeight.value)
                }
                for (tile in tiles) {
                    // tile.index maps each tile back to its node, so the tile order does not need
                    // to match the order of kids.
                    val folder = kids[tile.index]
                    val col = nodeColor(folder, inherited)
                    val isSel = folder.str("id") == sel.str("id")
                    val isFree = folder.flag("free")
                    // The 1 dp padding inside each tile leaves a visible gap between neighbours
                    // without changing the layout computed by squarify.
                    Box(
                        Modifier.offset(tile.x.dp, tile.y.dp).size(tile.width.dp, tile.height.dp)
                            .padding(1.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (isFree) Brush.linearGradient(
                                    listOf(
                                        Color(0xFF16283A),
                                        Color(0xFF1B3448),
                                        Color(0xFF16283A)
                                    )
                                )
                                else Brush.verticalGradient(
                                    listOf(
                                        col,
                                        col.shade(0.16f)
                                    )
                                )
                            )
                            .border(
                                if (isSel) 3.dp else 0.5f.dp,
                                if (isSel) Color.White else Color.Black.copy(alpha = 0.35f),
                                RoundedCornerShape(6.dp)
                            )
                            .clickable(role = Role.Button) {
                                // Tapping the already selected tile drills into its children
                                selected.value =
                                    if (isSel && folder.rows("children").isNotEmpty()) {
                                        // Drops path steps beyond depth before appending. For
                                        // example, path [a, b, c] with depth 2 and tapped tile x
                                        // becomes [a, b, x]. The block then yields null, which
                                        // clears the selection for the new level.
                                        path.value = path.value.take(depth) + folder.str("id"); null
                                    } else folder.str("id")
                            }
                            .semantics {
                                // Screen readers get the label and formatted size even for tiles
                                // too small to show any text.
                                contentDescription =
                                    folder.str("label") + ", " + vm.formatSize(folder.num("bytes").toLong())
                            }
                            .testTag("map:tile:${folder.str("id")}")
                    ) {
                        // Captions appear only on tiles wider than 60 dp and taller than 34 dp, so
                        // a 50 by 40 tile stays blank.
                        if (tile.width > 60 && tile.height > 34) {
                            Column(
                                Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Free-space tiles use a secondary text color on their dark
                                // gradient, while all other tiles use one fixed dark color over
                                // their node color.
                                Text(
                                    folder.str("label"), style = FcType.meta.copy(
                                        fontWeight = FontWeight.Medium
                                    ), color = if (isFree) P.textSecondary else Color(0xFF0E1620),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                // The size line uses the monospace family and no ellipsis, so a
                                // formatted size that is too wide is clipped at the tile edge
                                // instead.
                                Text(
                                    vm.formatSize(folder.num("bytes").toLong()),
                                    style = FcType.meta.copy(
                                        fontFamily = plexMono
                                    ),
                                    color = if (isFree) P.textSecondary else Color(0xFF0E1620),
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
}
