/*
 * Builds the server-control screen from two loads, the server-control data with its jobs and the
 * admin status summary, and turns them into one lazy list of panels. Both loads are passed the
 * revision counter, which a timed effect increments in a loop and which is also handed to the
 * submit path and row helpers as state. The pending request lives in three saveable strings
 * (action, target, id) whose holders are shared with the row helpers. A non-blank action opens a
 * confirmation dialog whose confirm button is given submit as its callback. Submitting is enabled
 * only when the server is configured, loaded without error, idle and has no queued or running job.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.util.UUID

/**
 * Maps a target name to its repository path for the update dialog's release-notes link, so
 * "immich-server" links to github.com/immich-app/immich/releases; a target not listed here gets no
 * link.
 */
internal val releaseRepos = mapOf(
    "jellyfin" to "jellyfin/jellyfin",
    "immich-server" to "immich-app/immich",
    "navidrome" to "navidrome/navidrome",
    "audiobookshelf" to "advplyr/audiobookshelf",
    "qbittorrent" to "qbittorrent/qBittorrent",
    "prowlarr" to "Prowlarr/Prowlarr",
    "sonarr" to "Sonarr/Sonarr",
    "radarr" to "Radarr/Radarr",
    "lidarr" to "Lidarr/Lidarr",
    "flaresolverr" to "FlareSolverr/FlareSolverr",
)

/**
 * Prefixes the target with "control_target_" and swaps hyphens for underscores, so "immich-server"
 * becomes "control_target_immich_server".
 */
internal fun targetKey(target: String) = "control_target_${target.replace('-', '_')}"

@Composable
fun ServerControl(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Held as states, so the rows and panels (ServerControlOsItem, ServerPanelContent,
    // controlActionsItem, ServerControlFlowRowItem) share them.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Saveable state survives configuration changes, so a pending request and its open dialog come
    // back after rotation.
    val actionState = rememberSaveable { mutableStateOf("") }
    var action by actionState
    val targetState = rememberSaveable { mutableStateOf("") }
    var target by targetState
    val idState = rememberSaveable { mutableStateOf("") }
    var id by idState
    var showServices by rememberSaveable { mutableStateOf(false) }
    var showJobs by rememberSaveable { mutableStateOf(false) }

    var controlValue by remember { mutableStateOf<JsonElement>(JsonNull) }
    var statusValue by remember { mutableStateOf<JsonElement>(JsonNull) }
    // The cached value and revision go into each remote() call along with the request to run.
    val control = remote(revision, controlValue, { vm.service.requestJson("GET", "/api/admin/server-control") })
    val status = remote(revision, statusValue, { vm.service.requestJson("GET", "/api/admin/status") })
    // Keep the last loaded values so a reload starts from them instead of an empty screen.
    SideEffect {
        if (control.value != JsonNull) controlValue = control.value
        if (status.value != JsonNull) statusValue = status.value
    }
    // Every missing key falls back to JsonNull before the next obj() call, so the chain never
    // hands a Kotlin null onward.
    val software = obj(obj(status.value)["summary"] ?: JsonNull)["software"] ?: JsonNull
    val maintenance = obj(obj(status.value)["summary"] ?: JsonNull)["maintenance"] ?: JsonNull
    val os = obj(obj(software)["security"] ?: JsonNull)["os"] ?: JsonNull

    // Reverses the server's job order, so activeJob is the queued or running job nearest the end
    // of the list the server sent.
    val jobs = rows(control.value, "jobs").reversed()
    val activeJob = jobs.firstOrNull { str(it, "state") in listOf("queued", "running") }
    // Requires both the configured flag and a load without error; a failed reload disables
    // submitting even if cached data is shown.
    val ready = flag(control.value, "configured") && control.error == null
    // Example: configured, no load error and not busy, but one job "running" gives false, so only
    // one request runs at a time.
    val canSubmit = ready && !busy && activeJob == null

    // Poll faster while a job is active or the last load failed.
    LaunchedEffect(revision) {
        // Each revision change cancels and relaunches this effect, making a loop of wait then
        // increment. For example, with a job queued it waits 2.5 s instead of 15 s.
        delay(if (activeJob != null || control.error != null) 2500 else 15000)
        revision++
    }

    // Passes the state holders rather than their values, so the submit code reads and writes the
    // current action, target, busy flag and error.
    fun submit() = serverControlSubmit(scope, actionState, targetState, idState, busyState, errorState, vm, revisionState)

    LazyColumn(
        Modifier.fillMaxSize().testTag("control:screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { FamHeading("Server control") }
        // Shown only before the first value arrives; later reloads keep the old data on screen.
        if (control.loading && control.value == JsonNull) item { LoadingPanel() }
        if (!control.loading && !flag(control.value, "configured")) item { NotConfiguredCard(control, context) }
        (error ?: control.error)?.let { message -> item { ErrorBanner(message) } }

        item {
            ServerControlFlowRowItem(actionState, targetState, idState, scope, vm, canSubmit, busyState, errorState, revisionState).invoke(this)
        }
        (activeJob ?: jobs.firstOrNull())?.let { job -> item { ServerControlRunningItem(job, activeJob ?: JsonNull).invoke(this) } }

        item { ServerControlOsItem(os, context, actionState, targetState, idState, canSubmit, errorState).invoke(this) }
        val services = rows(software, "services").sortedBy { str(it, "name") }
        // Lazy list keys must be unique, so two services with the same name cannot both be listed.
        items(services, key = { str(it, "name") }) { service ->
            Panel { with(ServerPanelContent(str(service, "name"), service, context, actionState, targetState, idState, canSubmit, errorState, uriHandler)) { Content() } }
        }
        if (status.error != null) item { with(StatusErrorText(status)) { Content() } }
        item { controlActionsItem(actionState, targetState, idState, canSubmit, errorState) }

        item {
            FamCard(onClick = { showServices = !showServices }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Services and maintenance", color = FamColor.Text, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Icon(if (showServices) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = FamColor.Muted)
                }
            }
        }
        if (showServices) item { ServerSecurityStatus(software, maintenance) }
        item { Text("Recent jobs", style = MaterialTheme.typography.titleMedium, color = FamColor.Text, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { showJobs = !showJobs }) }
        // The "job:" prefix keeps job keys from clashing with service-name keys in the same list.
        if (showJobs) items(jobs, key = { "job:${str(it, "id")}" }) { job -> JobItem(job) }
    }

    // Any row that sets a non-blank action opens this dialog.
    if (action.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { if (!busy) action = "" },
            title = { Text("Confirm request") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item { with(ConfirmText(targetState, actionState)) { Content() } }
                    // Only an immich-server update gets this warning tag.
                    if (action == "update" && target == "immich-server") {
                        item { FamTag("No automatic rollback", warn = true) }
                    }
                    // A check gets no queueing note, unlike every other action.
                    if (action != "check") item { Text("Work starts after confirmation and is queued by the server.") }
                    // takeIf limits the release-notes link to updates, even for targets that have
                    // a repository.
                    releaseRepos[target]?.takeIf { action == "update" }?.let { repo ->
                        item {
                            TextButton(
                                onClick = { uriHandler.openUri("https://github.com/$repo/releases") },
                                modifier = Modifier.testTag("control:releases"),
                            ) { Text("Check upstream release notes") }
                        }
                    }
                    // Errors appear inside the dialog as well as in the banner behind it.
                    error?.let { item { ErrorBlock(it) } }
                }
            },
            confirmButton = {
                ConfirmAction(target, action, busy) { submit() }
            },
            dismissButton = {
                TextButton(
                    onClick = { action = ""; error = null },
                    modifier = Modifier.testTag("control:cancel"),
                    enabled = !busy,
                ) { Text("Cancel") }
            },
        )
    }
}
