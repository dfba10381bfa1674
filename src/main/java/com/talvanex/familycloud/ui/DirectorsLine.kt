package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DirectorsLine(
    private val directors: List<String>
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Two directors give "label · A, B"; an empty list leaves nothing after the separator.
     */
    @Composable
    override fun invoke(item: LazyItemScope) = Text(
        fc("video_director") + " · " + directors.joinToString(", "),
        style = FcType.body
    )
}
