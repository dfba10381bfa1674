/*
 * Lazy-list item that hands remote to BusyOrError with a callback that raises the shared revision
 * counter by one, for example 4 to 5.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class PhotoExploreBusy(
    private val remote: Remote,
    private val revision: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        BusyOrError(remote) { revision.intValue = revision.intValue + 1 }
    }
}
