/*
 * Copies or moves each clipboard name from the clipboard's location into the target space and path
 * through one LocationTransfer, feeding throttled progress into the view model. The transfer's
 * checkActive hook throws cancellation once the coroutine is cancelled, or once the live user or
 * session token differs from the ones the paste began with. The finally block resets shared run
 * state only while this run still owns it, then refreshes and posts a summary.
 */
package com.talvanex.familycloud.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.files.FileLocation
import com.talvanex.familycloud.files.LocationTransfer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Executes a paste job.
 * Checks account/token before every step so a long paste stops once the signed-in account changes.
 */
internal suspend fun CoroutineScope.runPasteLocation(
    app: Application,
    api: FamilyCloudApi,
    clip: FileClipboard,
    space: String,
    path: String,
    vm: AppViewModel,
    accountToken: String?,
) {
    var pasted = 0
    var summaryMessage = ""
    var lastProgressAt = 0L
    // Progress reaches the view model at the start, at completion, and otherwise at most once per
    // 150 ms; for example, an update 100 ms after the last shown one is dropped.
    val transfer = LocationTransfer(
        context = app,
        api = api,
        checkActive = {
            ensureActive()
            if (!sameAccount(vm, clip, accountToken)) throw CancellationException()
        },
        progress = { phase, bytes, total ->
            val now = SystemClock.elapsedRealtime()
            if (bytes == 0L || bytes == total || now - lastProgressAt >= 150) {
                vm._locationProgress.value = LocationProgress(phase, bytes, total)
                lastProgressAt = now
            }
        },
    )
    fun clearRunState() {
        // A newer paste may have installed its own api, and only the run whose api is still
        // installed resets the shared state, so a newer run's progress is not wiped.
        if (vm.fileOperationApi === api) {
            vm.fileOperationApi = null
            vm.locationJob = null
            vm._locationProgress.value = null
            vm._pasteBusy.value = false
            if (sameAccount(vm, clip, accountToken)) {
                vm.retry(true)
                if (summaryMessage.isNotBlank()) {
                    vm.viewModelScope.launch { notifyPasteResult(vm, summaryMessage) }
                }
            }
        }
    }
    try {
        val source = FileLocation(clip.space, clip.path)
        val target = FileLocation(space, path)
        clip.names.forEach { name ->
            transfer.transfer(source.child(name), target, clip.versions[name], clip.move)
            pasted++
        }
        if (clip.move && sameAccount(vm, clip, accountToken)) vm._fileClipboard.value = null
        summaryMessage = app.getString(R.string.fa_file_paste_done, pasted)
    } catch (e: Exception) {
        if (sameAccount(vm, clip, accountToken)) {
            // On failure the clipboard keeps only the unpasted names: with names a, b, c and
            // pasted = 1 it keeps b, c, and if none remain it keeps the full list.
            vm._fileClipboard.value = clip.copy(names = clip.names.drop(pasted).ifEmpty { clip.names })
            val reason = when {
                e is CancellationException || !vm.isLocationJobActive() ->
                    fc(app, "files_transfer_cancelled")
                else -> e.message ?: vm.userMessage(e)
            }
            summaryMessage = app.getString(R.string.fa_files_transfer_stopped, pasted, reason)
        }
    } finally {
        clearRunState()
    }
}

private fun sameAccount(vm: AppViewModel, clip: FileClipboard, token: String?): Boolean {
    val live = vm._screen.value as? Screen.App
    return live?.me?.id == clip.account && vm.api.sessionToken() == token
}

/** The paste's summary goes to the app's snackbar, like every other file message. */
private suspend fun notifyPasteResult(vm: AppViewModel, message: String) = vm._errors.emit(message)
