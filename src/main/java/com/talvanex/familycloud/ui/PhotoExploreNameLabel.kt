/*
 * Shows an element's name in at most two lines.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class PhotoExploreNameLabel(
    private val element: JsonElement,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // A blank name, whether empty or only whitespace, falls back to the fc text for
        // photos_unnamed.
        Text(
            str(element, "name").ifBlank { fc("photos_unnamed") },
            maxLines = 2,
        )
    }
}
