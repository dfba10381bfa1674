/*
 * Draws one lazy-list row whose buttons only change shared state: the first sets the adding flag
 * and the second increments the refresh counter. Other code that observes those states does the
 * work.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** Action row: a button that starts adding a request when there is no download section, plus Refresh. */
internal class RequestRowActions(
    private val section: MediaDownloadSection?,
    private val adding: MutableState<Boolean>,
    private val admin: Boolean,
    private val refresh: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The add button appears only while there is no download section, so with a section
            // only Refresh is drawn.
            if (section == null) {
                Button(onClick = { adding.value = true }) { ReviewButtonLabel(admin) }
            }
            // Each tap gives the counter a new value, so repeated taps are always distinct
            // changes.
            TextButton(onClick = { refresh.intValue++ }) { RefreshLabel() }
        }
    }
}
