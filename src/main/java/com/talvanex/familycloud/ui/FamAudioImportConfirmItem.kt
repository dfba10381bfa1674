/*
 * Renders the confirm button of the audio import list and runs the import when it is tapped. The
 * button is disabled while an import is busy, while files are still being read, or while the title
 * is blank. A tap posts the request id, trimmed title and already-remote files to the import
 * endpoint. It then queues local-only files for upload to the path the server returns, and reports
 * progress and errors through the shared state holders.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

private class FamAudioImportConfirmItem(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val kind: String,
    private val requestId: MutableState<String>,
    private val title: MutableState<String>,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val done: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val reading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val files: MutableState<List<AudioImportFile>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val ready = !busy.value && !reading.value && title.value.isNotBlank()
        Button(
            onClick = remember(scope, vm, kind, requestId, title, notice, context, done) {
                {
                    // Setting busy disables the button and shows the progress bar on the next
                    // recomposition; clearing error drops the message from an earlier failed
                    // attempt.
                    busy.value = true
                    error.value = null
                    scope.launch(Dispatchers.Main.immediate) {
                        try {
                            val mountedFiles = files.value
                            // Only files with a remote copy go in the request body, each as a
                            // space/path object; for example, three files of which one is remote
                            // send one entry.
                            val imported = mountedFiles.mapNotNull { it.remote }.map {
                                jb("space" to it.space, "path" to it.path)
                            }
                            val result =
                                offMain {
                                    vm.service.requestJson(
                                        "POST",
                                        "/api/audio/$kind/import",
                                        jb("requestId" to requestId.value, "title" to title.value.trim(), "files" to JsonArray(imported)),
                                    )
                                }
                            // Files without a remote copy are uploaded to the path returned by the import.
                            val uploads = files.value.filter { it.remote == null }.map { it.uri }
                            // Uploads go to the "home" space under the "path" string read from the
                            // response, and nothing is queued when every file was already remote.
                            if (uploads.isNotEmpty()) vm.enqueueUploads(uploads, "home", str(result, "path"))
                            notice(fc(context, "audio_import_started"))
                            done()
                        } catch (exc: Exception) {
                            // On any failure done is not called, so the item stays open and shows
                            // the exception message, or the localized network error when there is
                            // none.
                            error.value = exc.message ?: fc(context, "network_error")
                        } finally {
                            // Runs on success and failure alike, so the button can be enabled
                            // again.
                            busy.value = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("audio:import-confirm"),
            enabled = ready,
        ) { ComposableSingletonsFamAudioImport1() }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
