/*
 * Passes one remote item to BusyOrError along with a retry callback that increments the shared
 * revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.FamDownloadItem(video: Remote, revision: MutableIntState) {
    val retry: () -> Unit = remember { { revision.value++ } }
    BusyOrError(video, retry)
}
