/*
 * Renders an admin screen of media acquisition sources. One status request fills a list with a
 * diagnostics header, indexer cards, and then a label item plus queue cards for each service. The
 * `reloadKey` counter is the shared refresh lever: "Discover indexers", a successful sync, the
 * error retry and each queue card's `onReloadStatus` all increment it, and the status request is
 * keyed on it. A `LaunchedEffect` works out a requested queue's list position by repeating the
 * item order the `LazyColumn` builds, so the two must change together. A saveable flag swaps the
 * whole screen for the updates report.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull

@Composable
fun FamSources(vm: AppViewModel, onBack: () -> Unit = {}, parentLabel: String? = null,
               queueKind: String? = null, queueId: String? = null) {
    // One acquisition-status fetch feeds the indexer list and every service's queue.
    var reloadKey by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val status = remote(reloadKey) {
        vm.service.requestJson(
            "GET",
            "/api/admin/media/acquisition/status",
        )
    }
    // When opened for a queue (`queueKind`, optionally `queueId`), scroll that
    // service's queue list into view once the status response lands; an unmatched
    // id falls back to the service's header item.
    LaunchedEffect(status.value, queueKind, queueId) {
        // The effect reruns whenever `status.value` changes, so it scrolls again after every
        // reload, not only on first load. It acts only once a response has arrived without error.
        if (!status.loading && status.error == null && queueKind != null) {
            val indexers = status.value.obj()["indexers"] ?: JsonNull
            val services = status.value.rows("services")
            // `index` now points at the first service's header. With 3 indexers, item 0 is the
            // diagnostics header, items 1–3 are the indexers, and `index` is 4.
            var index = 1 + indexers.rows().size //  1 header item + all indexer items.
            services.forEach { svc ->
                val first = index + 1 //  skip this service's own LazyColumn section header item.
                if (svc.str("kind") == queueKind) {
                    val queue = svc.rows()
                    val i = queue.indexOfFirst { q ->
                        queueId.isNullOrBlank() || q.str("id") == queueId
                    }.let { found -> if (found >= 0) first + found else index }
                    listState.scrollToItem(i)
                    // Only the first service whose kind matches is used.
                    return@LaunchedEffect
                }
                // This moves to the next service's header. A header at 4 with 3 queue rows puts
                // the next header at 5 + 3 = 8.
                index = first + svc.rows().size
            }
        }
    }
    // "Updates" (server report) as a drill — entering shows FamServerReport in place
    // of this list, Back returns. Flag persisted (rememberSaveable).
    var sourcesOpen by rememberSaveable { mutableStateOf(false) }
    // The handler is enabled only while the report is open, so otherwise Back goes to the
    // enclosing handlers.
    BackHandler(sourcesOpen) { sourcesOpen = false }
    if (sourcesOpen) {
        Column(Modifier.fillMaxSize()) {
            TextButton({ sourcesOpen = false }) { Text("← ${fc("admin_back")}") }
            FamServerReport(vm, "updates", {})
        }
        // The early return skips the `remember` calls below. `scope`, `syncBusy` and `status_msg`
        // therefore leave the composition and start fresh when the report is closed.
        return
    }

    val scope = rememberCoroutineScope()
    // While true, this disables the sync button, so a second POST cannot start before the first
    // finishes.
    var syncBusy by remember { mutableStateOf(false) }
    var status_msg by remember { mutableStateOf("") }
    Column {
        TextButton(onBack) { Text("← ${parentLabel ?: fc("admin_back")}") }
        Row(Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            TextButton({ reloadKey++ }) { Text("Discover indexers") }
            TextButton({ sourcesOpen = true }, Modifier.testTag("sources:updates")) { Text("Updates") }
            TextButton(
                enabled = !syncBusy,
                modifier = Modifier.testTag("sources:sync"),
                onClick = {
                    syncBusy = true
                    scope.launch {
                        try {
                            vm.service.requestJson("POST", "/api/admin/media/sync")
                            status_msg = "Sync queued — watch disk bars for progress."
                            // Status is refetched only after the POST returns normally. A failure
                            // only sets the message.
                            reloadKey++
                        } catch (e: Throwable) {
                            status_msg = "Sync failed: ${e.message ?: e}"
                        } finally {
                            // `finally` re-enables the button on both success and failure.
                            syncBusy = false
                        }
                    }
                },
            ) { Text("Sync libraries") }
        }
        if (status_msg.isNotBlank()) {
            Text(status_msg, Modifier.padding(horizontal = 22.dp), style = FcType.body)
        }
        when {
            // While the list is not shown, `listState` has no items, and the scroll effect is also
            // held back by the same conditions.
            status.loading || status.error != null ->
                BusyOrError(status) { reloadKey++ }
            else -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(start = 22.dp, top = 12.dp, end = 22.dp,
                    bottom = 22.dp + LocalBottomChromeInset.current),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // This header is item 0, the leading `1 +` in the scroll calculation.
                item { FamAdminDiagnosticsHeader(status) }
                val indexers = status.value.obj()["indexers"] ?: JsonNull
                // Indexer keys fall back to the name when the id is blank.
                items(indexers.rows(),
                    key = { idx -> val id = idx.str("id"); if (id.isBlank()) idx.str("name") else id },
                ) { indexer ->
                    FamAdminIndexerCard(
                        model = vm,
                        row = indexer,
                        scope = scope,
                    )
                }
                val services = status.value.rows("services")
                services.forEach { svc ->
                    item {
                        val sub = svc.str("subtitle").orEmpty()
                            .let { s -> if (s.contains("127.0.0.1")) "(internal)" else s.take(60) }
                        Text(
                            "${svc.str("label").orEmpty()} — $sub",
                            style = FcType.label,
                        )
                    }
                    val queue = svc.rows()
                    // Prefixing keys with "queue:" and the service kind keeps equal row ids from
                    // different services distinct.
                    items(queue,
                        key = { idx -> "queue:" + svc.str("kind") + ":" + idx.str("id") },
                    ) { item ->
                        FamAdminQueueCard(
                            model = vm,
                            row = item,
                            svcNoun = svc.str("noun"),
                            svcKey = svc.str("key"),
                            kind = svc.str("kind"),
                            onReloadStatus = { reloadKey++ },
                        )
                    }
                }
            }
        }
    }
}
