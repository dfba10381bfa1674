/*
 * Shows BusyOrError for a remote load, with a retry action that increments the shared revision
 * counter by one.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class LoadBusyOrError(private val load: Remote, private val revision: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
        BusyOrError(load, remember { { revision.intValue++ } })
    }
}
