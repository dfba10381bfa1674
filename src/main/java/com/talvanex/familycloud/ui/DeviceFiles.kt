/*
 * Lists one folder of the phone's storage as a files page and applies device-side actions to its
 * entries. DeviceFiles keeps the current path relative to the storage root in saveable state. It
 * lists that folder off the main thread whenever the path, a revision counter or the paste busy
 * flag changes, and only inside WithDeviceFileAccess. Rows report back through shared states
 * (selected, menu, edit, name). Chosen entries go to the view model's clipboard through
 * stageEntries, are shared as cached copies, or are moved to the phone's trash, and revision is
 * bumped to relist after such changes. LocationProgressRow shows the running transfer from the
 * view model.
 */
package com.talvanex.familycloud.ui

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.DEVICE_SPACE
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.DeviceStorage
import com.talvanex.familycloud.files.DeviceTrash
import com.talvanex.familycloud.files.childPath
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The phone's own storage as a files page: Internal storage from its root, or one standard folder
 * of it ([folder], e.g. Downloads). Rows open and share through the exports provider, go to the
 * phone's trash, and are copied or moved through the same clipboard as cloud files; pasting here
 * runs a location transfer with progress and cancel.
 */
@Composable
internal fun DeviceFiles(vm: AppViewModel, notice: (String) -> Unit, onLocations: () -> Unit, folder: String = "") {
    // The context reaches the storage helpers, the share intents and the localized notices.
    val context = LocalContext.current
    // Share and trash run in this scope, launched from clicks.
    val scope = rememberCoroutineScope()
    // The path survives rotation, and the folder key resets it when the page opens on another base
    // folder. The empty path is the storage root.
    val path = rememberSaveable(folder) { mutableStateOf(folder) }
    // The selection is keyed on the path, so moving to another folder empties it.
    val selected = remember(path.value) { mutableStateOf(emptySet<String>()) }
    // menu holds the entry whose actions menu is open, or null.
    val menu = remember { mutableStateOf<FileEntry?>(null) }
    // A non-null edit puts the shared dialog in rename mode for that entry. name holds the
    // dialog's text for both rename and new folder.
    val edit = remember { mutableStateOf<FileEntry?>(null) }
    val name = remember { mutableStateOf("") }
    val showNewFolder = remember { mutableStateOf(false) }
    // Incrementing revision relists the folder without a path change; refresh, retry, trash and
    // the dialog's confirm button use it.
    val revision = remember { mutableIntStateOf(0) }
    val pasteBusy = vm.pasteBusy.collectAsState()
    val clipboard by vm.fileClipboard.collectAsState()
    val verified = vm.verifiedCloudCopies.collectAsState()
    // entries is null until the first listing finishes, and an empty list after a failed one.
    var entries by remember { mutableStateOf<List<FileEntry>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Photos open in the app's preview; other files go to a viewer app.
    val opener = rememberDeviceFileOpener(vm, notice)
    // Back climbs to the parent folder, but never above the folder this page opened on; from
    // there it returns to the locations.
    BackHandler(path.value == folder, onLocations)
    // Up drops the last segment: "DCIM/Camera" becomes "DCIM", and "DCIM" becomes "". Exactly one
    // of the two back handlers is enabled at any time.
    BackHandler(path.value != folder) { path.value = path.value.substringBeforeLast('/', "") }

    Column(Modifier.fillMaxSize()) {
        // The subtitle is the current path, or none at the storage root.
        PageHeading(fc(if (folder.isEmpty()) "files_internal" else "files_device_downloads"), path.value.ifEmpty { null })
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onLocations, Modifier.testTag("device:locations")) { Icon(FcIcons.back, fc("files_locations")) }
            // Up is disabled at the page's base folder, the same limit back keeps.
            IconButton({ path.value = path.value.substringBeforeLast('/', "") }, Modifier.testTag("device:up"), enabled = path.value != folder) { Icon(FcIcons.up, fc("file_up")) }
            IconButton({ revision.intValue++ }, Modifier.testTag("device:refresh")) { Icon(FcIcons.reload, fc("refresh")) }
            // New folder clears edit, so the shared dialog opens in new-folder mode, and is held
            // off during a paste.
            TextButton({ edit.value = null; name.value = ""; showNewFolder.value = true }, Modifier.testTag("device:new-folder"), enabled = !pasteBusy.value) { Text(fc("new_folder")) }
        }
        // Everything that reads storage sits inside the access gate, so nothing is listed before
        // access is granted.
        WithDeviceFileAccess(notice) {
            // A finished paste (busy back to false) shows its files too.
            LaunchedEffect(path.value, revision.intValue, pasteBusy.value) {
                // The old error is cleared first, so a retry that succeeds no longer shows it.
                error = null
                try {
                    // Folders sort before files, and then names compare in lower case: a folder
                    // "Zed" and files "b.txt" and "A.txt" give "Zed", "A.txt", "b.txt".
                    entries = offMain { listDeviceFiles(context, path) }
                        .sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
                } catch (e: IOException) {
                    // Only an IOException is caught. It leaves an empty list and its message, or
                    // the localized unavailable text when it has no message.
                    entries = emptyList(); error = e.message ?: fc(context, "file_unavailable")
                }
            }
            clipboard?.let { clip ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        fc(if (clip.move) "file_clipboard_move" else "file_clipboard_ready") + " " + clip.names.joinToString(", "),
                        Modifier.weight(1f), style = FcType.meta, color = P.textSecondary, maxLines = 2,
                    )
                    // Pasting here sends the clipboard to this folder through pasteLocation, with
                    // no confirm step, whichever space it came from.
                    TextButton({ vm.pasteLocation(DEVICE_SPACE, path.value) }, Modifier.testTag("device:paste"), enabled = !pasteBusy.value) {
                        Text(fc(if (clip.move) "files_move_here" else "file_paste"))
                    }
                    TextButton({ vm.clearClipboard() }, enabled = !pasteBusy.value) { Text(fc("cancel")) }
                }
            }
            LocationProgressRow(vm)
            if (selected.value.isNotEmpty()) {
                // picked comes from the current listing, so a selected name that is no longer
                // listed is dropped.
                val picked = entries.orEmpty().filter { it.name in selected.value }
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${selected.value.size}", Modifier.weight(1f), style = FcType.meta)
                    // Copy and move stage the picked entries with this folder as their source,
                    // then close the menu and the selection.
                    TextButton({ stageEntries(vm, path, selected, menu, picked, false) }, Modifier.testTag("device:copy"), enabled = !pasteBusy.value) { Text(fc("file_copy")) }
                    TextButton({ stageEntries(vm, path, selected, menu, picked, true) }, Modifier.testTag("device:cut"), enabled = !pasteBusy.value) { Text(fc("move")) }
                    IconButton({ scope.launch { shareDeviceFiles(context, path.value, picked, notice) } }, Modifier.testTag("device:share")) { Icon(FcIcons.share, fc("file_share")) }
                    IconButton({
                        scope.launch {
                            // Only files are trashed, so the count can be smaller than the
                            // selection: two files and one folder, both files moved, gives 2.
                            // Afterwards the selection is cleared and the folder relisted.
                            val moved = trashDeviceFiles(context, path.value, picked, notice)
                            notice(context.getString(R.string.fa_files_device_trashed, moved))
                            selected.value = emptySet(); revision.intValue++
                        }
                    }, Modifier.testTag("device:trash")) { Icon(FcIcons.trash, fc("trash")) }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // A local copy of the delegated entries lets the null check below smart-cast it in
                // each branch.
                val shown = entries
                when {
                    // Before the first listing finishes, BusyOrError gets a default Remote().
                    shown == null -> BusyOrError(Remote())
                    // An error and an empty folder share one view, whose retry bumps revision.
                    error != null || shown.isEmpty() -> BusyOrError(Remote(loading = false, error = error)) { revision.intValue++ }
                    else -> {
                        // A tapped row goes to openEntry: a folder becomes the new path, and a
                        // file goes to the opener with its path from the storage root.
                        val row = DeviceFileItemContent(shown, selected, path, { entry, _ -> openEntry(opener, path, entry) }, vm, verified, menu, pasteBusy, edit, name)
                        // Rows are keyed by entry name, so a row keeps its state when the listing
                        // reorders.
                        LazyColumn(
                            Modifier.fillMaxSize().testTag("device:list"),
                            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 120.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) { items(shown.size, key = { shown[it].name }) { row(this, it) } }
                    }
                }
            }
        }
    }
    // One dialog names a new folder or renames the entry the menu chose.
    if (showNewFolder.value || edit.value != null) AlertDialog(
        onDismissRequest = { showNewFolder.value = false; edit.value = null },
        title = { Text(fc(if (edit.value == null) "new_folder" else "rename")) },
        text = { OutlinedTextField(name.value, { name.value = it }, Modifier.testTag("device:name"), singleLine = true) },
        confirmButton = { DeviceFilesButton(path, scope, context, notice, name, pasteBusy, edit, showNewFolder, revision) },
        dismissButton = { TextButton({ showNewFolder.value = false; edit.value = null }) { Text(fc("cancel")) } },
    )
}

/** A transfer's progress, with cancel: the file being copied and its bytes so far. */
@Composable
internal fun LocationProgressRow(vm: AppViewModel) {
    // The view model's progress is null while no transfer runs, and then the row is left out
    // entirely.
    val progress = vm.locationProgress.collectAsState().value ?: return
    Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp).testTag("files:transfer-progress"), verticalAlignment = Alignment.CenterVertically) {
        // The bar's fraction is bytes over total: 3,000,000 of 12,000,000 bytes fills a quarter.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty name shows the preparing text.
            Text(progress.name.ifEmpty { fc("files_transfer_preparing") }, style = FcType.meta, maxLines = 1)
            // Total is 0 until the first file starts, so the bar spins until then.
            if (progress.total > 0) LinearProgressIndicator({ progress.bytes.toFloat() / progress.total }, Modifier.fillMaxWidth())
            else LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Cancel asks the view model to stop the running transfer.
        TextButton({ vm.cancelLocationTransfer() }, Modifier.testTag("files:transfer-cancel")) { Text(fc("cancel")) }
    }
}

/**
 * Shows [content] once the app may manage the phone's files; otherwise a note and the button that
 * asks for it. Access is granted in Android settings, so it is read again whenever the page resumes.
 */
@Composable
internal fun WithDeviceFileAccess(notice: (String) -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Access is checked once when first composed.
    var allowed by remember { mutableStateOf(DeviceStorage.allowed(context)) }
    // Access is checked again on each resume, which covers coming back from the settings page.
    // Nothing needs undoing on pause.
    LifecycleResumeEffect(Unit) { allowed = DeviceStorage.allowed(context); onPauseOrDispose {} }
    // The permission result itself is ignored; allowed is read again from storage.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = DeviceStorage.allowed(context) }
    // With access, only the content is drawn, and the note and button below are skipped.
    if (allowed) { content(); return }
    Panel(Modifier.padding(16.dp)) {
        Text(fc("files_device_permission_note"), style = FcType.body)
        Button({
            runCatching {
                // On API 30 and later this opens the all-files access settings for this package;
                // older versions request WRITE_EXTERNAL_STORAGE at runtime. A failure to launch
                // either one is caught and shown as a notice.
                if (Build.VERSION.SDK_INT >= 30) context.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + context.packageName))
                ) else ask.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }.onFailure { notice(fc(context, "files_device_permission_error")) }
        }, Modifier.testTag("device:permission")) { Text(fc("files_device_permission")) }
    }
}

/** Puts the chosen entries of this folder on the clipboard, then closes the menu and selection. */
internal fun stageEntries(
    vm: AppViewModel, path: MutableState<String>, selected: MutableState<Set<String>>,
    menu: MutableState<FileEntry?>, entries: List<FileEntry>, move: Boolean,
) {
    // The entries are staged with the current folder as their source before the menu and selection
    // close.
    vm.stageFiles(DEVICE_SPACE, path.value, entries, move)
    menu.value = null
    selected.value = emptySet()
}

/** A folder opens in place; a file goes to [openFile] with its path from the storage root. */
internal fun openEntry(openFile: (String, FileEntry) -> Unit, path: MutableState<String>, entry: FileEntry) {
    // The path from the storage root comes from childPath on both branches, so folders and files
    // are resolved the same way.
    if (entry.isDir) path.value = childPath(path.value, entry.name) else openFile(childPath(path.value, entry.name), entry)
}

internal fun setMenuEntry(menu: MutableState<FileEntry?>, entry: FileEntry?) { menu.value = entry }
internal fun setEditEntry(edit: MutableState<FileEntry?>, entry: FileEntry?) { edit.value = entry }
internal fun setNameText(name: MutableState<String>, text: String) { name.value = text }
/**
 * Reads the busy flag's current value.
 */
internal fun isPasteBusy(pasteBusy: State<Boolean>): Boolean = pasteBusy.value
internal fun currentPath(path: MutableState<String>): String = path.value

/** Moves files to the phone's trash one by one; a failure is told and the rest go on. */
private suspend fun trashDeviceFiles(context: Context, parent: String, entries: List<FileEntry>, notice: (String) -> Unit): Int =
    offMain {
        // Folders are skipped. Each file's move is wrapped in its own runCatching, so one failure
        // is reported on the main thread and the count includes only the files that moved.
        entries.filter { !it.isDir }.count { entry ->
            runCatching { DeviceTrash.move(context, DevicePhoto(childPath(parent, entry.name), entry)) }
                .onFailure { withContext(Dispatchers.Main) { notice(it.message ?: fc(context, "file_unavailable")) } }
                .isSuccess
        }
    }

/** Shares files through copies in cache/exports, the only folder the exports provider serves; the copies are made off the main thread. */
private suspend fun shareDeviceFiles(context: Context, parent: String, entries: List<FileEntry>, notice: (String) -> Unit) {
    // Any failure, in copying, in the provider or when no app can take the intent, ends in the
    // single "file_no_app" notice.
    runCatching {
        val uris = offMain { ArrayList(entries.filter { !it.isDir }.map { entry ->
            val copy = File(context.cacheDir, "exports/${entry.name}").apply { parentFile?.mkdirs() }
            // overwrite = true lets a repeated share replace the earlier cached copy.
            DeviceStorage.file(context, childPath(parent, entry.name)).copyTo(copy, overwrite = true)
            // The provider authority is the package name plus ".exports".
            FileProvider.getUriForFile(context, context.packageName + ".exports", copy)
        }) }
        // A selection of folders only shares nothing and shows no notice.
        if (uris.isEmpty()) return
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URIs also go in clipData so the read grant reaches the chosen app through the chooser.
        intent.clipData = ClipData.newRawUri(entries.first().name, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an activity.
        context.startActivity(Intent.createChooser(intent, fc(context, "file_share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { notice(fc(context, "file_no_app")) }
}
