/*
 * Renders one line: the director label, a dot, then every director name joined by commas.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DirectorsLine(
    private val directors: List<String>
) {
    /**
     * An empty list still shows the label and the dot separator.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = Text(
        fc("video_director") + " · " + directors.joinToString(", "),
        style = FcType.body
    )
}
