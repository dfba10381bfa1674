/*
 * Builds the screen for cleaning up server downloads: it fetches the server's cleanup listing,
 * splits it into "finished" and "stuck" rows, and lets each tick add or remove a hash in shared
 * selection sets. The ticked rows become `chosen`, whose byte total feeds the summary card, and
 * once `confirming` is true a confirmation block appears with those same rows.
 * submitCleanupProposal posts the rows off the main thread, then clears both sets and increments
 * `revision`. The load is keyed on `revision`, and the control runner's completion callback
 * increments it too, so both paths refetch the listing.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Clean-up of the downloads the server holds: finished ones already in the library and stuck ones,
 * each ticked to be taken off; a review card with the space that frees, then the confirmation.
 * Old app versions are pruned through the control runner.
 */
@Composable
fun FamCleanupPage(vm: AppViewModel, notice: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reload counter: the remote load below is keyed on its value, so each increment fetches the
    // listing again.
    val revision = remember { mutableIntStateOf(0) }
    val load = remote(revision.intValue) { offMain { vm.service.requestJson("GET", "/api/admin/cleanup/downloads") } }
    // The hashes ticked to be taken off, and those of the stuck ones to look for another copy of.
    val off = remember { mutableStateOf(emptySet<String>()) }
    val replace = remember { mutableStateOf(emptySet<String>()) }
    val busy = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf<String?>(null) }
    // Empty at first and filled right after the runner is built, so the start lambda, which runs
    // later, can reach the runner through runControl.
    val runnerRef = remember { Ref.ObjectRef<ControlRunner?>() }
    val runner = remember { ControlRunner { ask -> scope.launch { runControl(context, runnerRef, ask, { revision.intValue++ }, vm) } }.also { runnerRef.element = it } }
    val finished = rows(load.value, "finished")
    val stuck = rows(load.value, "stuck")
    // Only hashes that a current row carries count. With finished rows a and b, stuck row c, and
    // off = {b, c, z}, this gives [b, c], and z is ignored.
    val chosen = (finished + stuck).filter { str(it, "hash") in off.value }
    LazyColumn(
        Modifier.fillMaxSize().testTag("cleanup:screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(fc("cleanup_title"), style = FcType.title) }
        // The server's message shows only after a successful load, because this branch takes
        // loading and errors first.
        if (load.loading || load.error != null) item { FamCleanupLoad(load, revision) }
        else if (str(load.value, "message").isNotBlank()) item { FamCleanupLoadItem(load) }
        if (done.value != null) item { FamCleanupDoneItem(done) }
        if (runner.running != null) item { FamCleanupRunnerItem(runner) }
        // Shown only for a successful, empty load, so a failed fetch never reads as "nothing to
        // clean".
        if (!load.loading && load.error == null && finished.isEmpty() && stuck.isEmpty()) item { Text(fc("cleanup_nothing"), color = p.textSecondary, style = FcType.body) }
        if (finished.isNotEmpty()) item { CleanupFinishedItem(finished, off, vm) }
        if (stuck.isNotEmpty()) item { CleanupStuckItem(stuck, off, replace) }
        // Rows lacking "bytes" add what num returns for them. Two chosen rows of 300 and 700 bytes
        // give 1000.
        if (chosen.isNotEmpty()) item { with(CleanupSummaryItem(vm, chosen.sumOf { num(it, "bytes") }, busy, confirming)) { invoke() } }
        // The review opens the confirmation below the summary; it sends exactly what is listed.
        if (confirming.value && chosen.isNotEmpty()) item {
            Frost(Modifier.fillMaxWidth()) {
                Text(fc("cleanup_confirm"), style = FcType.item)
                Text(fc("cleanup_confirm_body"), color = p.textSecondary, style = FcType.body)
                FamCleanupConfirm(scope, vm, chosen, off, replace, busy, confirming, done, revision, context, notice)
            }
        }
        item { with(CleanupAppsItem(runner, context)) { invoke() } }
    }
}

/** A titled group of downloads, each with a tick that adds its hash to [selection]. */
@Composable
internal fun CleanupGroup(
    title: String,
    body: String,
    items: List<JsonElement>,
    selection: Set<String>,
    onSelection: (Set<String>) -> Unit,
    row: @Composable ColumnScope.(JsonElement) -> Unit,
) {
    Frost(Modifier.fillMaxWidth()) {
        Text(title, style = FcType.item)
        Text(body, color = p.textSecondary, style = FcType.body)
        items.forEach { item ->
            val hash = str(item, "hash")
            // The new set is built from the current one, so a row whose hash appears twice toggles
            // together with its twin.
            Row(
                Modifier.fillMaxWidth().toggleable(hash in selection, onValueChange = { on -> onSelection(if (on) selection + hash else selection - hash) }).testTag("cleanup:item:$hash"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(hash in selection, null)
                Text(str(item, "name"), style = FcType.body)
            }
            // Extra content for the group, drawn under each tick row.
            row(item)
        }
    }
}

@Composable internal fun deletionProposalConfirmLabel() = fc("cleanup_remove")

/**
 * Forwards to the String.fill extension, spreading the pairs back into its vararg.
 */
internal fun fill(template: String, vararg pairs: Pair<String, Any>) = template.fill(*pairs)

// Sends the chosen downloads, the stuck ones marked where another copy is wanted; on success the
// ticks clear and the list reloads.
@Suppress("LongParameterList")
internal fun submitCleanupProposal(
    scope: CoroutineScope, busy: MutableState<Boolean>, confirming: MutableState<Boolean>, chosen: List<JsonElement>, context: Context,
    vm: AppViewModel, notice: (String) -> Unit, replace: MutableState<Set<String>>, done: MutableState<String?>,
    off: MutableState<Set<String>>, revision: MutableIntState,
) {
    // Set before the launch so the flag is already true on the next frame.
    busy.value = true
    scope.launch {
        try {
            // Each row carries its own replace flag, true only when its hash is in the replace
            // set.
            val items = JsonArray(chosen.map { jb("hash" to str(it, "hash"), "name" to str(it, "name"), "replace" to (str(it, "hash") in replace.value)) })
            offMain { requestCleanup(vm, items) }
            done.value = fc(context, "cleanup_done")
            // Both selections clear only after the request succeeds. A failure keeps the ticks so
            // the user can retry.
            off.value = emptySet(); replace.value = emptySet()
            revision.intValue++
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled scope is not reported to the user as a failed cleanup.
            throw e
        } catch (e: Exception) {
            notice(userSafe(context, e))
        } finally {
            // Runs after success or failure, so the busy state ends and the confirmation closes
            // either way.
            busy.value = false; confirming.value = false
        }
    }
}
