package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// One row of the home layout list: the section title plus buttons to move it up or down.
class HomeLayoutItem(
    val items: List<String>,
    val visible: List<String>,
    val change: (config: FamStyle) -> Unit,
    val style: FamStyle,
    val sections: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Position among the visible sections, not in items; indexOf gives -1 when the item is
        // absent from visible.
        val visibleIndex = visible.indexOf(item)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = fc("home_$item"),
                style = FcType.body,
                modifier = Modifier.weight(1f),
            )
            // Disabled for the first visible section and for an item not in visible, since both
            // give an index of 0 or less.
            TextButton(
                onClick = { moveUp(change, style, visible, visibleIndex, sections) },
                enabled = visibleIndex > 0,
                modifier = Modifier.testTag("home:section-up:$item"),
            ) { Text("↑") }
            // Disabled for the last visible section, whose index equals visible.lastIndex.
            TextButton(
                onClick = { moveDown(change, style, visible, visibleIndex, sections) },
                enabled = visibleIndex >= 0 && visibleIndex < visible.lastIndex,
                modifier = Modifier.testTag("home:section-down:$item"),
            ) { Text("↓") }
        }
    }
}

// Moves the section at [index] one place among the [visible] ones; the hidden sections keep their
// place after them, so the saved order holds every section once.
private fun moveUp(change: (FamStyle) -> Unit, style: FamStyle, visible: List<String>, index: Int, sections: List<String>) =
    change(style.copy(homeSections = moveHomeItem(visible, index, -1) + sections.filter { it !in visible }))

private fun moveDown(change: (FamStyle) -> Unit, style: FamStyle, visible: List<String>, index: Int, sections: List<String>) =
    change(style.copy(homeSections = moveHomeItem(visible, index, 1) + sections.filter { it !in visible }))
