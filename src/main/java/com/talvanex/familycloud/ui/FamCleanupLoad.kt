/*
 * Shows the remote load state through BusyOrError, or nothing when load is null; its callback
 * increments the shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
fun LazyItemScope.FamCleanupLoad(load: Remote?, revision: MutableIntState) {
    load?.let { BusyOrError(it) { revision.intValue++ } }
}
