package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class PlayLabel(
    private val mine: JsonElement?,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A missing entry or a zero position shows "play"; any positive positionSeconds shows
        // "resume".
        Text(fc(if ((if (mine != null) num(mine, "positionSeconds") else 0.0) > 0) "resume" else "play"))
    }
}

/** The detail page's play button label, from the user's saved state for the title. */
@Composable
internal fun RowScope.MediaDetailButtonLabel(mine: JsonElement?) = with(PlayLabel(mine)) { invoke() }
