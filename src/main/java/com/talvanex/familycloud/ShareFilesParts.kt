package com.talvanex.familycloud

import com.talvanex.familycloud.ui.offMain
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.CloudFiles
import com.talvanex.familycloud.files.IncomingFiles
import com.talvanex.familycloud.ui.fc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The pieces ShareFilesContent calls: the shared items' names, the upload into the chosen folder,
// a folder row and the labels.

/** The display names of the shared items; an item that can't be read shows no name. */
internal suspend fun loadSharedNames(uris: List<Uri>, activity: ShareFilesActivity, names: MutableState<List<String>>) {
    names.value = offMain {
        uris.mapNotNull { uri ->
            runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull()
        }
    }
}

/** Copies the shared items into the upload queue for section/path; done on success, else error. */
internal suspend fun uploadFiles(
    activity: ShareFilesActivity,
    uris: List<Uri>,
    section: MutableState<String>,
    path: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    browsing: MutableState<Boolean>,
) {
    try {
        offMain {
            IncomingFiles.enqueue(activity, uris, CloudFiles.ref(activity, section.value, path.value), activity.cancellation)
        }
        done.value = true
    } catch (e: Exception) {
        if (!activity.cancellation.isCanceled) error.value = e.message ?: fc(activity, "share_receive_error")
    } finally {
        browsing.value = false
    }
}

/** A folder of the listing; a tap opens it. */
@Composable
internal fun LazyItemScope.FileItem(entry: FileEntry, path: MutableState<String>, browsing: MutableState<Boolean>) {
    TextButton(OpenEntryAction(entry, path), Modifier.fillMaxWidth().testTag("share:folder:" + entry.name), enabled = !browsing.value) {
        Text("▸ " + entry.name)
    }
}

/** The full list of names, from "Review items". */
@Composable internal fun DialogText(names: List<String>) = SelectedNamesList(remember(names) { mutableStateOf(names) })
@Composable internal fun DialogTitle(activity: ShareFilesActivity) = Text(activity.fc("share_receive_review"))
@Composable internal fun ConfirmButton(show: MutableState<Boolean>, activity: ShareFilesActivity) =
    TextButton({ show.value = false }) { Text(activity.fc("close")) }
@Composable internal fun RowScope.SignInLabel(activity: ShareFilesActivity) = Text(activity.fc("share_receive_open"))
@Composable internal fun RowScope.DoneLabel(activity: ShareFilesActivity) = Text(activity.fc("done"))
@Composable internal fun RowScope.MoreLabel(activity: ShareFilesActivity) = Text(activity.fc("share_receive_review"))
@Composable internal fun ChipLabel(activity: ShareFilesActivity, target: String) =
    Text(if (target == "home") activity.fc("file_provider_files") else activity.fc("family"))
@Composable internal fun RowScope.UploadLabel(activity: ShareFilesActivity) = Text(activity.fc("share_receive_save"))
@Composable internal fun RowScope.CancelLabel(activity: ShareFilesActivity) = Text(activity.fc("cancel"))
