/*
 * Shows the server's admin issue status as a scrolling list, fetching GET /api/admin/status and
 * fetching again whenever the version counter changes. The refresh button sends a refresh POST and
 * then advances the counter. While the response reports summaryRefreshing, an effect advances the
 * counter every 1.5 seconds. Each issue either expands its recovery text inline or passes its
 * target to open. Separate notices cover a missing, unknown, stale or empty ready status.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import java.text.DateFormat
import java.util.Date

@Composable
fun ServerIssues(vm: AppViewModel, open: (String) -> Unit) {
    // Reload counter passed to remote as its key. The retry, refresh and polling paths all request
    // a new fetch by incrementing it.
    val version = remember { mutableIntStateOf(0) }
    // Disables the refresh button while its POST runs, so a second tap cannot start another
    // request.
    val refreshing = remember { mutableStateOf(false) }
    // Message of the last failed refresh POST. A new tap clears it; a plain reload does not.
    val refreshError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val state = remote(version.value) { vm.service.requestJson("GET", "/api/admin/status") }
    val statusRoot = obj(state.value)
    // An absent issueStatus becomes JsonNull, so the checks below treat a missing key and an
    // explicit null alike.
    val status = statusRoot["issueStatus"] ?: JsonNull
    val summaryRefreshing = flag(state.value, "summaryRefreshing")
    // Reload while the server is still rebuilding its summary.
    LaunchedEffect(summaryRefreshing, version.value) {
        // The effect is keyed on version as well as the flag, so it restarts after each bump.
        // Polling therefore continues for as long as the flag stays true, one reload about every
        // 1500 ms plus fetch time.
        if (flag(state.value, "summaryRefreshing")) {
            delay(1500)
            version.value += 1
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("issues:screen"),
        contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 20.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            PageHeading(fc("issues_title"), fc("issues_help"))
            // Disabled both while this screen's POST runs and while the server already reports the
            // summary is rebuilding.
            TextButton(
                onClick = {
                    refreshing.value = true
                    refreshError.value = null
                    scope.launch {
                        try {
                            offMain {
                                vm.service.requestJson("POST", "/api/admin/status/refresh", jb())
                            }
                            // Reached only if the POST did not throw. A failed refresh shows
                            // refreshError and does not reload.
                            version.value += 1
                        } catch (e: Exception) {
                            refreshError.value = e.message
                        } finally {
                            // Runs on success and on failure, so the button is always re-enabled.
                            refreshing.value = false
                        }
                    }
                },
                modifier = Modifier.testTag("issues:refresh"),
                enabled = !refreshing.value && !flag(state.value, "summaryRefreshing"),
                content = { Text(fc("settings_manage_updates")) }
            )
        }
        // Loading and fetch errors share one item. Its retry callback bumps version like the other
        // reload paths.
        if (state.loading || state.error != null)
            item { BusyOrError(state, { version.value += 1 }) }
        refreshError.value?.let {
            item { Text(text = it, color = p.danger) }
        }
        // Status content is drawn only when the fetch is neither loading nor failed.
        if (!state.loading && state.error == null) {
            // These notices are checked independently of the rows. A stale status still lists any
            // rows it has beneath the stale notice.
            if (status == JsonNull || str(status, "state") == "unknown") {
                item { LocalAvailabilityNotice() }
            }
            if (str(status, "state") == "stale") {
                item { StaleAvailabilityNotice() }
            }
            if (str(status, "state") == "ready" && rows(status).isEmpty()) {
                item { NoCurrentIssues() }
            }
            // LazyColumn keys must be unique, so every issue in a response needs a distinct id.
            items(rows(status), key = { str(it, "id") }) { issue ->
                val issueId = str(issue, "id")
                // Keyed on the id, so each row keeps its own expanded flag and it is not carried
                // over to a different issue.
                val expanded = remember(issueId) { mutableStateOf(false) }
                Panel {
                    Text(text = str(issue, "title"), style = FcType.item)
                    Text(text = str(issue, "message"), style = FcType.body)
                    val target = str(issue, "target")
                    // A recovery target toggles inline text instead of navigating. Any other
                    // target string is passed to open unchanged.
                    if (target == "recovery") {
                        TextButton(
                            onClick = { expanded.value = !expanded.value },
                            modifier = Modifier.testTag("issues:recovery:${str(issue, "id")}"),
                            content = { Text(fc("issues_show_steps")) }
                        )
                        if (expanded.value) Text(text = str(issue, "recovery"), style = FcType.body)
                    } else {
                        Button(
                            onClick = { open(target) },
                            modifier = Modifier.testTag("issues:open:$target")
                        ) {
                            Text(
                                fc(
                                    when {
                                        // For example, "queue:abc" gets the download label,
                                        // "updates" gets the updates label, and any other target,
                                        // empty included, gets the sources label.
                                        target.startsWith("queue:") -> "issues_download"
                                        target == "updates" -> "issues_updates"
                                        else -> "issues_sources"
                                    }
                                )
                            )
                        }
                    }
                }
            }
            // The value is converted to Long for Date, which reads it as milliseconds since the
            // epoch. Zero or negative values hide the line.
            if (num(status, "checkedAt") > 0) item {
                Text(
                    text = context.getString(
                        R.string.fa_issues_checked,
                        DateFormat.getDateTimeInstance().format(Date(num(status, "checkedAt").toLong()))
                    ),
                    color = p.textSecondary,
                    style = FcType.meta
                )
            }
        }
    }
}

/**
 * Shown only for a ready status that has no rows.
 */
@Composable
private fun NoCurrentIssues() {
    Panel {
        Text(text = fc("issues_none"), style = FcType.item)
        Text(text = fc("issues_none_body"), style = FcType.body)
    }
}

/**
 * Shown when issueStatus is absent or its state is "unknown".
 */
@Composable
private fun LocalAvailabilityNotice() {
    Panel {
        Text(text = stringResource(R.string.fa_issues_unknown), style = FcType.item)
        Text(text = fc("issues_unknown_body"), style = FcType.body)
    }
}

/**
 * Shown when the state is "stale". Rows, if any, still follow it.
 */
@Composable
private fun StaleAvailabilityNotice() {
    Panel {
        Text(text = stringResource(R.string.fa_issues_stale), style = FcType.item)
        Text(text = fc("issues_stale_body"), style = FcType.body)
    }
}
