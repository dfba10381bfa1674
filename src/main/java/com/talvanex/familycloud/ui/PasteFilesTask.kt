/*
 * Pastes the clipboard names one request at a time and counts each success. It stops as soon as
 * the signed-in account no longer matches the clipboard's account. A full pass reports the count
 * and, for a cut, empties the clipboard. On an exception, the names not yet pasted stay in the
 * clipboard. The finally block runs leave() on every exit, including the early return.
 */
package com.talvanex.familycloud.ui

import android.app.Application
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.FamilyCloudApi

/**
 * Pastes a copied-or-cut set into the destination folder using the server's
 * copy/move endpoints, one name at a time. On failure, the names not yet
 * pasted stay in the clipboard for another try.
 */
internal suspend fun AppViewModel.pasteFilesTask(
    taskClip: FileClipboard, taskAccountApi: FamilyCloudApi, taskCrossSpace: Boolean, taskApp: Screen.App,
) {
    fun ownsThis() = (_screen.value as? Screen.App)?.me?.id == taskClip.account
    fun leave() {
        // The identity check releases the busy flag only when no newer operation has replaced this
        // task's API.
        if (fileOperationApi === taskAccountApi) {
            fileOperationApi = null
            _pasteBusy.value = false
        }
        if (ownsThis()) retry()
    }
    var succeeded = 0
    try {
        try {
            for (name in taskClip.names) {
                if (!ownsThis()) return
                val srcPath = if (taskClip.path.isBlank()) name else "${taskClip.path}/$name"
                // A cut across spaces is sent as a copy, yet the clipboard is still cleared
                // afterwards because move is set.
                if (taskClip.move && !taskCrossSpace) {
                    taskAccountApi.requestJson(
                        "POST", "/api/files/move",
                        jb(
                            "space" to taskClip.space, "path" to srcPath,
                            "toSpace" to taskApp.files.space, "toPath" to taskApp.files.path,
                        ),
                    )
                } else {
                    taskAccountApi.requestJson(
                        "POST", "/api/files/copy",
                        jb(
                            "space" to taskClip.space, "path" to srcPath,
                            "toSpace" to taskApp.files.space, "toPath" to taskApp.files.path,
                        ),
                    )
                }
                succeeded++
            }
            if (ownsThis()) {
                if (taskClip.move) _fileClipboard.value = null
                _errors.emit(getApplication<Application>().getString(R.string.fa_file_paste_done, succeeded))
            }
        } catch (e: Exception) {
            if (ownsThis()) {
                // Keep only the names not yet pasted.
                _fileClipboard.value = taskClip.copy(names = taskClip.names.drop(succeeded))
                _errors.emit(e.userMessage())
            }
        }
    } finally {
        leave()
    }
}
