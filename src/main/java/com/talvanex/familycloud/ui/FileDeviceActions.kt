/*
 * Shows a scrollable row of buttons that first download the viewed cloud file to a local copy,
 * then open it in another app, share it, or save a copy through the system document picker. Each
 * button calls prepare, which fetches the file with throttled progress text and then passes the
 * local file and its document to an action. prepare runs inside start, which allows one job at a
 * time and owns the busy flag, the CancellationSignal and the Job. Save-copy keeps the document id
 * and local path in saveable state across the picker; its result callback streams the bytes into
 * the chosen URI as a second started job. While busy, a dialog shows progress and can cancel the
 * job.
 */
package com.talvanex.familycloud.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.os.SystemClock
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.CloudDocument
import com.talvanex.familycloud.core.CloudFileType
import com.talvanex.familycloud.files.CloudFiles
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun FileDeviceActions(
    view: FileView,
    notice: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are keyed on view, so a new view gets fresh busy, progress and cancellation state.
    val busy = remember(view) { mutableStateOf(false) }
    val saving = remember(view) { mutableStateOf(false) }
    val progress = remember(view) { mutableStateOf("") }
    val cancel = remember(view) { mutableStateOf<CancellationSignal?>(null) }
    val task = remember(view) { mutableStateOf<Job?>(null) }
    // rememberSaveable keeps the pending save-copy pair across activity recreation while the
    // picker is open; it is keyed on space and path so another file never sees the pair.
    val fetched = rememberSaveable(view.space, view.path) { mutableStateOf<String?>(null) }
    val fetchedPath = rememberSaveable(view.space, view.path) { mutableStateOf<String?>(null) }
    val mime = CloudFileType.mime(view.entry.name)
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
        val document = fetched.value?.let { id -> runCatching { CloudDocument.parse(id) }.getOrNull() }
        val source = fetchedPath.value?.let(::File)
        // Both values are cleared before branching, even when the picker returns null, so a later
        // picker result can never reuse a stale pair.
        fetched.value = null
        fetchedPath.value = null
        when {
            uri == null -> Unit
            // Reached when the saved state is gone or the stored id no longer parses.
            document == null || source == null -> notice(fc(context, "file_copy_incomplete"))
            else -> start(scope, busy, saving, progress, cancel, notice, context, task, copy = true) { signal ->
                offMain {
                    // CloudFiles.check runs before the output is opened and again for every chunk,
                    // so anything it throws stops the copy, and start reports it as an incomplete
                    // copy.
                    CloudFiles.check(context, document)
                    // The "w" mode opens the chosen document for writing; a null stream becomes an
                    // IOException so start reports it.
                    val output = context.contentResolver.openOutputStream(uri, "w") ?: throw IOException(fc(context, "file_unavailable"))
                    output.use {
                        source.inputStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            var shown = 0L
                            while (true) {
                                // Each chunk checks three cancellation sources: the coroutine Job,
                                // the dialog's CancellationSignal and the document check.
                                coroutineContext.ensureActive()
                                signal.throwIfCanceled()
                                CloudFiles.check(context, document)
                                val read = input.read(buffer)
                                if (read < 0) break
                                it.write(buffer, 0, read)
                                done += read
                                val current = SystemClock.elapsedRealtime()
                                // Progress updates at most every 150 ms, plus once when done
                                // equals the file length; chunks at 1000, 1100 and 1200 ms update
                                // at 1000, skip 1100 (100 is not over 150) and update at 1200.
                                if (current - shown > 150 || done == source.length()) {
                                    shown = current
                                    progress.value = context.getString(R.string.fa_file_preparing_progress, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, source.length()))
                                }
                            }
                        }
                    }
                }
                // Reached only when the copy loop finished without throwing.
                notice(fc(context, "file_copy_saved"))
            }
        }
    }
    // Leaving composition or switching view cancels both the signal and the job, so an old fetch
    // or copy does not keep running.
    DisposableEffect(view) { onDispose { cancel.value?.cancel(); task.value?.cancel() } }
    Row(modifier = modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(
            onClick = {
                if (CloudFileType.executable(view.entry.name)) notice(fc(context, "file_blocked_open")) else prepare(context, view, progress, scope, busy, saving, cancel, notice, task) { file, _ ->
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".exports", file)
                    // The read grant lets the receiving app open the FileProvider URI.
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The same URI in clipData lets the read grant travel through the chooser
                    // wrapper intent.
                    intent.clipData = ClipData.newRawUri(view.entry.name, uri)
                    // Throwing here makes start show the no-app notice instead of an empty
                    // chooser.
                    if (context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) throw ActivityNotFoundException()
                    context.startActivity(Intent.createChooser(intent, fc(context, "file_open_with")))
                }
            },
            enabled = !busy.value,
            modifier = Modifier.testTag("file:open-with")
        ) { openWithLabel() }
        TextButton(
            onClick = {
                prepare(context, view, progress, scope, busy, saving, cancel, notice, task) { file, _ ->
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".exports", file)
                    // Sharing uses the same FileProvider authority and grant pattern as open-with,
                    // with the URI in EXTRA_STREAM.
                    val intent = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.clipData = ClipData.newRawUri(view.entry.name, uri)
                    context.startActivity(Intent.createChooser(intent, fc(context, "file_share")))
                }
            },
            enabled = !busy.value,
            modifier = Modifier.testTag("file:share")
        ) { shareLabel() }
        TextButton(
            onClick = {
                prepare(context, view, progress, scope, busy, saving, cancel, notice, task) { file, document ->
                    fetched.value = document.id()
                    fetchedPath.value = file.absolutePath
                    create.launch(view.entry.name)
                }
            },
            enabled = !busy.value,
            modifier = Modifier.testTag("file:save-copy")
        ) { saveCopyLabel() }
    }
    // The dialog appears only while start holds busy; tapping outside it cancels just like the
    // cancel button.
    if (busy.value) {
        AlertDialog(
            onDismissRequest = { cancel.value?.cancel(); task.value?.cancel() },
            confirmButton = { dialogConfirmLabel() },
            dismissButton = { TextButton(onClick = { cancel.value?.cancel(); task.value?.cancel() }) { cancelLabel() } },
            title = { Text(fc(if (saving.value) "file_saving" else "file_preparing")) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(progress.value.ifBlank { fc(context, "file_preparing") }) } }
        )
    }
}

/**
 * Resolves the view's document, fetches it to a local File with progress that reports done and
 * total bytes, then runs action on the same job, so busy stays set until the action returns.
 */
private fun prepare(
    context: Context,
    view: FileView,
    progress: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    cancel: MutableState<CancellationSignal?>,
    notice: (String) -> Unit,
    task: MutableState<Job?>,
    action: suspend (File, CloudDocument) -> Unit
) = start(scope, busy, saving, progress, cancel, notice, context, task) { signal ->
    val document = CloudFiles.ref(context, view.space, view.path)
    // lastShown is captured by the progress callback and throttles it the same way as the copy
    // loop.
    var lastShown = 0L
    val file = offMain {
        CloudFiles.fetch(context, document, signal) { done, total ->
            val current = SystemClock.elapsedRealtime()
            if (current - lastShown > 150 || done == total) {
                lastShown = current
                progress.value = context.getString(R.string.fa_file_preparing_progress, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total))
            }
        }
    }
    // The document is checked again and cancellation tested after the fetch, so a cancel near the
    // end of the download stops the action from running.
    CloudFiles.check(context, document)
    coroutineContext.ensureActive()
    action(file, document)
}

/**
 * Runs work as the only active job: it marks busy, records a fresh signal and the Job, turns
 * failures into notices, and resets the shared state when the job ends.
 */
private fun start(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    progress: MutableState<String>,
    cancel: MutableState<CancellationSignal?>,
    notice: (String) -> Unit,
    context: Context,
    jobRef: MutableState<Job?>,
    copy: Boolean = false,
    work: suspend (CancellationSignal) -> Unit
) {
    // A second request while one is running is dropped; the disabled buttons are not the only
    // guard.
    if (busy.value) return
    busy.value = true
    // copy picks the dialog title and the incomplete-copy notices.
    saving.value = copy
    progress.value = ""
    val signal = CancellationSignal()
    cancel.value = signal
    // UNDISPATCHED runs work at once on the calling thread until its first suspension.
    jobRef.value = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            work(signal)
        } catch (cancelled: CancellationException) {
            if (copy) notice(fc(context, "file_copy_incomplete"))
            throw cancelled
        } catch (_: ActivityNotFoundException) {
            notice(fc(context, "file_no_app"))
        } catch (error: Exception) {
            // Errors that follow a user cancel stay silent; otherwise a copy reports an incomplete
            // copy and other work shows the error message or a generic notice.
            if (!signal.isCanceled) notice(if (copy) fc(context, "file_copy_incomplete") else (error.message ?: fc(context, "file_unavailable")))
        } finally {
            // The reset runs after success, failure and cancellation alike, which re-enables the
            // buttons and closes the dialog.
            busy.value = false
            cancel.value = null
            jobRef.value = null
        }
    }
}
