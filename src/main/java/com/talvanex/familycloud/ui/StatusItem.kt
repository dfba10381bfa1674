/*
 * Shows status through BusyOrError, whose callback adds one to revision so the content readers of
 * that state reload.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun LazyItemScope.StatusItem(status: Remote, revision: MutableIntState) =
    BusyOrError(status) { revision.intValue += 1 }
