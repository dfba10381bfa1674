/*
 * Shows the server status summary for a page: a full card for the updates page and a compact
 * summary with HOME_STATS everywhere else. On the compact summary, refresh posts a status refresh
 * request on the given scope and then calls onReload. On the updates card, onReload is called
 * directly with no request.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FamServerReportItem(
    private val page: String,
    private val vm: AppViewModel,
    private val status: Remote,
    private val open: (String) -> Unit,
    private val scope: CoroutineScope,
    private val browse: ((Destination) -> Unit)?,
    private val onReload: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Only the exact page name "updates" selects the full card; any other value, including an
        // empty one, falls through to the compact summary.
        if (page == "updates") {
            ServerSummaryCard(vm, status.value, listOf("updates"), true, open, onReload, true)
        } else {
            CompactServerSummary(vm, status.value, HOME_STATS, true, open, { refreshServerStatus(scope, vm) }, false, true, browse = browse)
        }
    }

    // Asks the server to refresh its status, then bumps the revision whether or not the request succeeded.
    private fun refreshServerStatus(scope: CoroutineScope, vm: AppViewModel) {
        // The coroutine runs in the caller's scope, so cancelling that scope can stop it before
        // onReload runs.
        scope.launch {
            runCatching { offMain { vm.service.requestJson("POST", "/api/admin/status/refresh", jb()) } }
            onReload()
        }
    }
}
