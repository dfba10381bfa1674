package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

// The pieces of ServerControl: its cards, the review and submit its rows and panels call, and the
// confirmation's parts. A review only stages an action; nothing is sent until the dialog is confirmed.

/** The colours ServerControl names, from the current palette. */
internal object FamColor {
    val Text: Color @Composable get() = p.text
    val Muted: Color @Composable get() = p.textSecondary
}

@Composable internal fun FamHeading(text: String) = Text(text, style = FcType.display, color = p.text)

@Composable internal fun LoadingPanel() = Panel { CircularProgressIndicator() }

/** A panel that can be tapped as a whole (ServerControl's "Services and maintenance" toggle). */
@Composable internal fun FamCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    if (onClick == null) Panel(content = content)
    else Surface(onClick, Modifier.fillMaxWidth(), color = Color.Transparent) { Panel(content = content) }

/** A small label; warn colours it as a danger. */
@Composable internal fun FamTag(text: String, warn: Boolean = false) = Text(text, style = FcType.meta, color = if (warn) p.danger else p.textSecondary)

@Composable internal fun ErrorBanner(message: String) = Panel(Modifier.testTag("control:error")) { Text(message, color = p.danger) }

@Composable internal fun ErrorBlock(message: String) = Text(message, color = p.danger, modifier = Modifier.testTag("control:dialog-error"))

/** The server has no control helper set up, so its jobs can't run. */
@Composable internal fun NotConfiguredCard(control: Remote, context: Context) = Panel(Modifier.testTag("control:setup")) {
    Text(fc(context, "control_setup"), style = FcType.item)
    Text(fc(context, "control_help"), style = FcType.meta, color = p.textSecondary)
}

/** One past job in "Recent jobs". */
@Composable internal fun JobItem(job: JsonElement) = Panel {
    Text(fc(targetKey(str(job, "target"))) + " · " + fc(jobStateKey(job)), style = FcType.item)
    Text(str(job, "message"), style = FcType.meta, color = p.textSecondary)
}

// A queued job reads as queued; any other state but success or interruption, a missing one
// included, reads as failed.
private fun jobStateKey(job: JsonElement) = when (str(job, "state")) {
    "queued" -> "control_queued"; "running" -> "control_running"; "succeeded" -> "control_succeeded"
    "interrupted" -> "control_interrupted"; else -> "control_failed"
}

/** The same panel's content as PanelItemContent draws it: a review stages the action, its target and a fresh request id. */
@Composable internal fun ServerChanges(
    title: String, service: JsonElement, context: Context, action: MutableState<String>, target: MutableState<String>,
    requestId: MutableState<String>, enabled: Boolean, error: MutableState<String>, uri: UriHandler,
) = ServiceChanges(title, service, context, enabled, uri) { nextAction, nextTarget ->
    action.value = nextAction; target.value = nextTarget; requestId.value = UUID.randomUUID().toString(); error.value = ""
}

@Composable private fun ServiceChanges(name: String, service: JsonElement, context: Context, enabled: Boolean, uri: UriHandler, onReview: (String, String) -> Unit) {
    Text(fc(targetKey(name)), style = FcType.item)
    Text(fc("control_version") + ": " + str(service, "installed").ifBlank { fc(context, "security_unchecked") }, style = FcType.body)
    Text(str(service, "latest").takeIf(String::isNotBlank)?.let { fc("control_latest") + ": " + it } ?: fc("control_unknown"), color = p.textSecondary, style = FcType.meta)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ onReview("update", name) }, Modifier.testTag("control:update:$name"), enabled = enabled) { Text(fc("control_update")) }
        OutlinedButton({ onReview("restart", name) }, Modifier.testTag("control:restart:$name"), enabled = enabled) { Text(fc("service_restart")) }
        releaseRepos[name]?.let { repo -> TextButton({ uri.openUri("https://github.com/$repo/releases") }) { Text(fc("service_releases")) } }
    }
}

/** Sends the reviewed request; disabled while it is on its way. */
@Composable internal fun ConfirmAction(target: String, action: String, busy: Boolean, submit: () -> Unit) =
    TextButton(submit, Modifier.testTag("control:confirm"), enabled = !busy) {
        // Only "check" gets its own label; every other action reads as apply.
        Text(fc(if (action == "check") "control_check" else "control_apply"))
    }

/** The request goes out as confirmed, under the id the review gave it. */
internal suspend fun submitRequest(vm: AppViewModel, action: String, target: String, requestId: String) = vm.submitServerControl(action, target, requestId)

/** Stages [nextAction] on [serviceTarget] for the confirmation dialog; nothing is sent yet. */
internal fun serverControlReview(
    action: MutableState<String>, target: MutableState<String>, requestId: MutableState<String>, error: MutableState<String?>,
    nextAction: String, serviceTarget: String,
) {
    action.value = nextAction
    target.value = serviceTarget
    // Each review gets a new id. A retry from the same open dialog after a failure resends
    // this id, because it only changes on the next review.
    requestId.value = UUID.randomUUID().toString()
    error.value = null
}

/** controlActionsItem's form of [serverControlReview], on the staged action's state. */
@JvmName("serverControlReviewOf")
internal fun MutableState<String>.serverControlReview(
    target: MutableState<String>, requestId: MutableState<String>, error: MutableState<String?>, nextAction: String, serviceTarget: String,
) = serverControlReview(this, target, requestId, error, nextAction, serviceTarget)

/** Sends the staged request (or, from the quick actions, the one given) and reloads the jobs. */
internal fun serverControlSubmit(
    scope: CoroutineScope, action: MutableState<String>, target: MutableState<String>, requestId: MutableState<String>,
    busy: MutableState<Boolean>, error: MutableState<String?>, vm: AppViewModel, revision: MutableIntState,
    nextAction: String = action.value, nextTarget: String = target.value, nextId: String = requestId.value,
) {
    busy.value = true
    error.value = null
    scope.launch {
        try {
            offMain { submitRequest(vm, nextAction, nextTarget, nextId) }
            // The dialog closes only on success; on failure action stays set, so it remains
            // open and shows the error.
            action.value = ""
            revision.intValue++
        } catch (failure: Exception) {
            error.value = failure.message
            // Reload in both outcomes so the job list reflects whatever the server accepted.
            revision.intValue++
        } finally {
            // Cleared in finally so the buttons and dialog dismissal are enabled again even
            // after a failure.
            busy.value = false
        }
    }
}
