package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Fix & update: the problems the server's report found, each with its guided step, then the
 * updates waiting for its apps and system. A fix that changes the server asks first (the runner's
 * pending prompt) and runs as a server-control job, polled until it settles (runControl).
 * focusAdmin opens the page at its updates, as the "updates" admin page does.
 */
@Composable
fun FamFixPage(vm: AppViewModel, open: (String) -> Unit, focusAdmin: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val revision = remember { mutableIntStateOf(0) }
    val status = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/status") }
    val control = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/server-control") }
    // runControl reads the runner back through this reference, as it is built after its start lambda.
    val runnerRef = remember { Ref.ObjectRef<ControlRunner?>() }
    val runner = remember {
        ControlRunner { ask -> scope.launch { runControl(context, runnerRef, ask, { revision.intValue++ }, vm) } }.also { runnerRef.element = it }
    }
    // Nothing runs without the server's control helper, and one job at a time.
    val enabled = flag(control.value, "configured") && runner.running == null
    val problems = rows(obj(status.value)["issueStatus"] ?: JsonNull)
    val software = obj(obj(status.value)["summary"] ?: JsonNull)["software"] ?: JsonNull
    val os = obj(obj(software)["security"] ?: JsonNull)["os"] ?: JsonNull
    val updates = rows(software, "services").filter { str(it, "state") == "update_available" }
    val list = rememberLazyListState()
    // The updates kicker follows the title, the banner, the problems kicker and the problems.
    LaunchedEffect(focusAdmin, status.loading) {
        if (focusAdmin && !status.loading) list.scrollToItem(3 + problems.size.coerceAtLeast(1))
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("fix:screen"), list,
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { with(ServerHubFixTitleText) { invoke() } }
        item { FamServerHubBanner(runner).invoke(this) }
        item { with(ServerHubFixProblemsKicker) { invoke() } }
        if (status.loading || status.error != null) item { BusyOrErrorItem(status, revision)(this) }
        else if (problems.isEmpty()) item { Frost(Modifier.fillMaxWidth()) { with(ServerHubFixProblemsNoneText) { invoke() } } }
        else items(problems.size, { str(problems[it], "id") }) { i ->
            FamFixPageItemContent(problems, runner, enabled, open).invoke(this, i)
        }
        item { with(ServerHubFixUpdatesKicker) { invoke() } }
        if (updates.isEmpty() && !flag(os, "rebootRequired") && num(os, "securityUpdates") <= 0) item { Text(fc("fix_updates_current"), color = p.textSecondary) }
        for (service in updates) item(key = "update:" + str(service, "name")) {
            val name = str(service, "name")
            FixRow(fc(targetKey(name)), str(service, "installed") + " → " + str(service, "latest"), fc("fix_update"), "fix:update:$name", enabled) {
                runner.request(ControlAsk("update", name, fc(context, "fix_update"), fc(context, "fix_confirm_update")))
            }
        }
        if (num(os, "securityUpdates") > 0) item {
            FixRow(fc("fix_install_system"), fc("fix_system_waiting"), fc("fix_update"), "fix:update:os", enabled) {
                runner.request(ControlAsk("update", "os", fc(context, "fix_install_system"), fc(context, "fix_confirm_system")))
            }
        }
        if (flag(os, "rebootRequired")) item {
            FixRow(fc("fix_restart_server"), fc("security_reboot"), fc("fix_restart"), "fix:reboot", enabled) {
                runner.request(ControlAsk("reboot", "server", fc(context, "fix_restart_server"), fc(context, "fix_confirm_reboot")))
            }
        }
    }
    runner.pending?.let { ask ->
        AlertDialog(
            onDismissRequest = { runner.pending = null },
            confirmButton = { TextButton(runner::confirm, Modifier.testTag("fix:confirm")) { Text(ask.label) } },
            dismissButton = { TextButton({ runner.pending = null }, content = { with(ServerHubCancelDialogLabel) { invoke() } }) },
            text = { Text(ask.confirm.orEmpty()) },
        )
    }
}

/** One problem: what is wrong, its guided step, and the page that fixes it. */
@Composable
internal fun ColumnScope.FamFixPageBody(problem: JsonElement, runner: ControlRunner, enabled: Boolean, open: (String) -> Unit) {
    Text(str(problem, "title"), style = FcType.item)
    Text(str(problem, "message"), style = FcType.body)
    str(problem, "recovery").takeIf { it.isNotBlank() }?.let { Text(it, style = FcType.meta, color = p.textSecondary) }
    // A "recovery" target has only the steps above; any other is a page of the admin area.
    val target = str(problem, "target")
    if (target.isNotBlank() && target != "recovery") Button({ open(target) }, Modifier.testTag("problem:go:${str(problem, "id")}"), enabled = runner.running == null, content = { with(ServerHubFixGoButtonLabel) { invoke() } })
}

/** A fix the server runs: what and why, and the button that asks for it. */
@Composable
private fun FixRow(title: String, detail: String, button: String, tag: String, enabled: Boolean, ask: () -> Unit) = Frost(Modifier.fillMaxWidth()) {
    Text(title, style = FcType.item)
    Text(detail, style = FcType.meta, color = p.textSecondary)
    Button(ask, Modifier.testTag(tag), enabled = enabled) { Text(button) }
}

/** The runner's state: the running job's live status, then how it ended. */
@Composable
internal fun RunnerBanner(runner: ControlRunner) {
    runner.running?.let { ask ->
        Frost(Modifier.fillMaxWidth().testTag("runner:running")) {
            Text(ask.label, style = FcType.item)
            Text(runner.progress, style = FcType.meta)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
    runner.result?.let { (ok, message) ->
        Frost(Modifier.fillMaxWidth().testTag("runner:result")) { Text(message, color = if (ok) HubColor.good else p.danger) }
    }
}
