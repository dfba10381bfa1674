package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * The last argument bumps the shared revision counter, matching the header's Refresh button.
 */
@Composable
private fun LazyItemScope.ServerSummaryItem(
    vm: AppViewModel,
    status: Remote,
    open: (String) -> Unit,
    revision: MutableIntState,
) = ServerSummaryCard(
    vm,
    status.value,
    HOME_STATS,
    true,
    open,
    { revision.intValue += 1 },
)
