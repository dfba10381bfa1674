/*
 * Shows the camera-backup status either as a compact cloud icon or as a full panel, both driven by
 * a single state key. The key comes from persisted preferences, a waiting reason from
 * CameraBackup.waiting, and whether any WorkManager work under the two unique names is running. A
 * counter bumped by preference changes and by a two-second loop is used as a remember key, so
 * those reads are repeated while the view is shown. The full panel adds counts from the originals
 * stats flow, a diagnostics copy action in the retry state, and a button that runs the caller's
 * suspend callback.
 */
package com.talvanex.familycloud.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talvanex.familycloud.data.CameraBackup
import com.talvanex.familycloud.data.CameraBackupDb
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
fun BackupStatus(
    id: Long,
    compact: Boolean = false,
    onOpen: (() -> Unit)? = null,
    hasUnsavedChanges: Boolean = false,
    onBackupNow: (suspend () -> Unit)? = null
) {
    val context = LocalContext.current
    val prefs = remember { CameraBackup.prefs(context) }
    // The value of tick carries no meaning; each increment invalidates the remember blocks keyed
    // on it, so phase, checked_selection and the waiting reason are read again.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on prefs, so one listener is registered per preferences instance; onDispose removes it
    // when the view leaves composition, so the listener does not outlive the view.
    DisposableEffect(prefs) {
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> tick++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Re-read the persisted state every two seconds while shown.
    LaunchedEffect(id) {
        // The loop ends only when the effect is cancelled, which happens when id changes or the
        // composable leaves composition.
        while (true) {
            kotlinx.coroutines.delay(2_000)
            tick++
        }
    }
    val workManager = remember { WorkManager.getInstance(context) }
    // Both flows start from emptyList, so running stays false until WorkManager emits.
    val nowWorks by remember(id) { workManager.getWorkInfosForUniqueWorkFlow("camera-backup-now") }.collectAsState(emptyList())
    val scheduledWorks by remember(id) { workManager.getWorkInfosForUniqueWorkFlow("camera-backup") }.collectAsState(emptyList())
    // Work from either unique name counts, but only in the RUNNING state; enqueued or blocked work
    // does not make this true.
    val running = (nowWorks + scheduledWorks).any { it.state == WorkInfo.State.RUNNING }
    val waiting = remember(tick, id) { CameraBackup.waiting(context, id) }
    // running is also a key, so an in-progress phase is rechecked as soon as work starts or stops
    // rather than on the next tick.
    val (phase, checkedSelection) = remember(tick, running) {
        (prefs.getString("phase", "queued") ?: "queued") to prefs.getBoolean("checked_selection", false)
    }
    // Order matters: unsaved edits win, then any waiting reason, then the phase. For example,
    // phase "uploading" with no RUNNING work shows "queued", and phase "ready" with
    // checked_selection false also shows "queued".
    val persistedState = when {
        hasUnsavedChanges -> "unsaved"
        waiting != null -> waiting
        phase in listOf("ready", "empty") && !checkedSelection -> "queued"
        phase in listOf("checking", "destination", "scanning", "preparing", "uploading", "verifying", "dates") && !running -> "queued"
        else -> phase
    }
    // Compact mode returns before the stats flow and the button state are created, so those exist
    // only in the full panel.
    if (compact) {
        Box {
            IconButton(onClick = { onOpen?.invoke() }, modifier = Modifier.testTag("backup:open")) {
                Icon(FcIcons.cloud, fc("photo_backup") + ": " + fc("backup_state_$persistedState"), tint = if (persistedState in listOf("retry", "account", "permission")) P.danger else P.accentOn)
            }
            if (persistedState in listOf("retry", "account", "permission")) Text("!", color = P.danger, fontSize = 12.sp, modifier = Modifier.align(Alignment.TopEnd).padding(5.dp))
        }
        return
    }
    // collectAsState(null) leaves stats null until the first emission; the count lines below fall
    // back to 0.
    val statsState = remember(id) { CameraBackupDb.get(context).originals().stats(id) }.collectAsState(null)
    val stats = statsState.value
    val scope = rememberCoroutineScope()
    var backupRequested by remember { mutableStateOf(false) }
    var backupError by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp).testTag("backup-status"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(fc("backup_state_$persistedState"), style = FcType.body, color = P.textSecondary, modifier = Modifier.testTag("backup-summary"))
        if (persistedState == "ready") Text("${prefs.getLong("discovered", 0)} " + fc("backup_verified"), style = FcType.meta, color = P.muted)
        else if (persistedState in listOf("uploading", "verifying", "verification_waiting", "retry")) {
            val pending = stats?.pending ?: 0L
            // The received count appears only while pending is above zero, so a run with nothing
            // pending shows no count line.
            if (pending > 0) Text("${stats?.received ?: 0} " + fc("backup_received"), style = FcType.meta, color = P.muted)
        }
        if (checkedSelection && !hasUnsavedChanges) {
            val checkedAt = prefs.getLong("last_checked", 0)
            // A last_checked of 0 means no check has been recorded and hides this line; otherwise
            // it is passed to Date as milliseconds.
            if (checkedAt > 0) Text(String.format(fc("backup_last_checked"), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(checkedAt))), style = FcType.meta, color = P.muted)
        }
        Text(String.format(fc("backup_version"), "0.13.39"), style = FcType.meta, color = P.muted)
        if (persistedState == "retry") {
            val error = prefs.getString("last_error", "").orEmpty()
            if (error.isNotBlank()) Text(prefs.getString("last_error", "").orEmpty(), style = FcType.body, color = P.textSecondary)
        }
        if (backupError.isNotBlank()) Text(backupError, style = FcType.body, color = P.textSecondary)
        if (persistedState == "retry") {
            // The lambda reads prefs and statsState.value at click time, not at composition, so
            // the clipboard gets current values; the step falls back from last_failure_step to
            // last_step and then to "unknown".
            val copyDiagnostics = remember(prefs, statsState, context) {{
                val step = prefs.getString("last_failure_step", prefs.getString("last_step", "unknown"))
                val kind = prefs.getString("last_failure_kind", "unknown")
                val status = prefs.getInt("last_failure_status", 0)
                val verified = statsState.value?.verified ?: 0L
                val pending = statsState.value?.pending ?: 0L
                val text = "famApp 0.13.39\nstep=$step\nkind=$kind\nHTTP=$status\nverified=$verified pending=$pending"
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("famApp backup", text))
            }}
            TextButton(onClick = copyDiagnostics) { Text("Copy diagnostics") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (onOpen != null) TextButton(onClick = onOpen) { Text(fc("backup_open_settings")) }
            if (onBackupNow != null) {
                // backupRequested disables the button while the callback runs, and the finally
                // block re-enables it after both success and failure.
                TextButton(onClick = {
                    backupRequested = true
                    backupError = ""
                    scope.launch {
                        // CancellationException is rethrown so scope cancellation is not reported
                        // as an error; any other exception shows its message, or network_error
                        // when the message is null.
                        try { onBackupNow() }
                        catch (ex: CancellationException) { throw ex }
                        catch (ex: Exception) { backupError = ex.message ?: fc(context, "network_error") }
                        finally { backupRequested = false }
                    }
                }, enabled = !backupRequested, modifier = Modifier.testTag("backup-now")) {
                    // The label picks requesting first, then save-and-run when there are unsaved
                    // changes, and otherwise the plain label.
                    Text(fc(if (backupRequested) "backup_requesting" else if (hasUnsavedChanges) "backup_save_and_run" else "backup_now"))
                }
            }
        }
    }
}
