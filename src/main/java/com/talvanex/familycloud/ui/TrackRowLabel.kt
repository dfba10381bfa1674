/*
 * A composable label for a playlist row that shows the playlist's "name" field. Its RowScope
 * receiver means it can be called only inside Row content.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

// File overview: Playlist dialog track row label.
internal class TrackRowLabel(
    private val list: JsonElement,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(list.str("name"))
    }
}
