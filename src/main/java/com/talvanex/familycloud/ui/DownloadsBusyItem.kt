/*
 * Shows BusyOrError for the audio remote as a lazy list item. Its callback adds one to the
 * revision counter in the MutableIntState passed in, so any other holder of that state sees a new
 * value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class DownloadsBusyItem(
    private val audio: Remote,
    private val revisionDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        var revision by revisionDelegate
        BusyOrError(
            audio,
            remember {
                {
                    revision += 1
                }
            },
        )
    }
}
