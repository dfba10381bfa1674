/*
 * Draws the preset palettes as a two-column grid of clickable cards, each showing a background, a
 * colour strip and a name from one FAM_PALETTES entry. Selecting a card stores its index as the
 * palette, clears the three custom colour fields and empties the invalid set, so no earlier
 * custom-colour errors remain.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FamPaletteSection(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
    private val invalid: MutableState<Set<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(fc("colors"), style = FcType.title)
        // withIndex keeps each palette's list position for the selection check and the stored
        // index; chunked(2) makes rows of two, so five palettes give rows of 2, 2 and 1, where the
        // lone card's weight lets it span the whole row.
        FAM_PALETTES.withIndex().chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (i, p) ->
                    val on = style.palette == i
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(18.dp))
                            .background(Color(p.third))
                            .border(if (on) 2.dp else 1.dp,
                                if (on) P.accentOn else P.hairlineStrong, RoundedCornerShape(18.dp))
                            .clickable {
                                // Emptying invalid together with clearing accent, canvas and tint
                                // keeps errors from pointing at fields that no longer hold the
                                // rejected values.
                                invalid.value = emptySet()
                                change(style.copy(palette = i, accent = "", canvas = "", tint = ""))
                            }.padding(15.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            Modifier.fillMaxWidth().height(26.dp)
                                .background(Color(p.second), RoundedCornerShape(8.dp)),
                        )
                        Text(p.first, color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
