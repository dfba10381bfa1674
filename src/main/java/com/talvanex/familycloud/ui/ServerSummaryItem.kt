/*
 * Holds two item builders for the server summary. The first passes the status value and HOME_STATS
 * to ServerSummaryCard. The second forwards its arguments to FamServerReportItem and runs the
 * returned content inside this item scope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ServerSummaryItem(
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

/** FamServerReport's item: the report's tab as FamServerReportItem draws it, reloaded by [onReload]. */
@Composable
internal fun LazyItemScope.ServerSummaryItem(
    tab: String,
    model: AppViewModel,
    r: Remote,
    onSelect: (String) -> Unit,
    scope: CoroutineScope,
    onNavigate: ((Destination) -> Unit)?,
    onReload: () -> Unit,
) = FamServerReportItem(tab, model, r, onSelect, scope, onNavigate, onReload).invoke(this)
