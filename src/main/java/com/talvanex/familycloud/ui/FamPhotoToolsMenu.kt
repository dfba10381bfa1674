/*
 * Supplies the entries of the photo tools dropdown as a ColumnScope extension, so it is called
 * from inside a menu column. It reads and writes only the state holders passed in: date entries
 * change period, anchor and the date picker flag, refresh bumps two counters, and the video entry
 * flips filter. The duplicates and trash entries hand a fixed key to openTools. Every entry clears
 * tools as part of its click.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class FamPhotoToolsMenu(
    private val datePicker: MutableState<Boolean>,
    private val period: MutableState<String>,
    private val anchor: MutableState<String>,
    private val openTools: (String) -> Unit,
    private val filter: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val tools: MutableState<String>,
    private val revision: MutableIntState,
    private val datesRetry: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke(
    ) {
        // Date entries are only offered while nothing is selected
        if (selected.value.isEmpty()) {
            // The label falls back to anchor whenever period is empty.
            val label = period.value.ifEmpty { anchor.value }
            PhotoDateMenuItems(
                label,
                {
                    // This first callback clears tools and then raises the date picker flag.
                    tools.value = ""
                    datePicker.value = true
                },
                {
                    // This second callback clears both period and anchor. After that, the label
                    // fallback on the line above also has nothing to show.
                    tools.value = ""
                    period.value = ""
                    anchor.value = ""
                },
            )
        }
        DropdownMenuItem(
            text = { Text(fc("duplicates")) },
            onClick = {
                tools.value = ""
                openTools("duplicates")
            },
            modifier = Modifier.testTag("photos:duplicates"),
        )
        DropdownMenuItem(
            text = { Text(fc("trash")) },
            onClick = {
                tools.value = ""
                openTools("trash")
            },
        )
        // Refresh only changes values and loads no data itself: revision and datesRetry each rise
        // by one, for example 3 becomes 4.
        DropdownMenuItem(
            text = { Text(fc("refresh")) },
            onClick = {
                revision.intValue = revision.intValue + 1
                datesRetry.intValue = datesRetry.intValue + 1
                tools.value = ""
            },
            modifier = Modifier.testTag("photos:refresh"),
        )
        // Any filter value other than "video", not only the empty one, switches to "video" on the
        // next click.
        DropdownMenuItem(
            text = { VideoFilterLabel(filter) },
            onClick = {
                // Toggles between the video-only filter and no filter
                filter.value = if (filter.value == "video") "" else "video"
                tools.value = ""
            },
        )
    }
}
