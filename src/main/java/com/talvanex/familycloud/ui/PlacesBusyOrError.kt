/*
 * Shows the places busy or error state, and retrying increments the shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class PlacesBusyOrError(
    private val places: Remote,
    private val revisionDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val revision = revisionDelegate
        val onRetry =
            remember { { revision.intValue = revision.intValue + 1 } }
        BusyOrError(places, onRetry)
    }
}
