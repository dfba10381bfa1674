/*
 * Passes remote to BusyOrError as a lazy list item, with a retry callback that increments the
 * shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

class RemoteBusyItem(
    private val remote: Remote,
    private val revision: MutableIntState
) {
    @Composable
    fun LazyItemScope.Content() {
        // Bumping the revision triggers a reload of the listing
        val onRetry = remember { { revision.intValue += 1 }}
        BusyOrError(remote, onRetry)
    }
}
