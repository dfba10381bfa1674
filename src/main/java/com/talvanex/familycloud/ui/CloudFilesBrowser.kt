/*
 * Shows one cloud folder as a browsable page whose controls work by writing small pieces of local
 * state rather than acting at once. CloudFilesBrowser reads the folder from app.files, filters it
 * by the search text, sorts it by the tools menu's choice, and lays it out as a list or a
 * two-column grid. Rows, the entry sheet and the bars write the chosen names into selected and a
 * dialog name into dialog. FilesDialog then reads both and calls the view model's rename, move,
 * delete or createFolder. pasteHere pastes the clipboard at once, or opens a confirm dialog when
 * the clipboard came from another space.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.core.mediaFileSpaces

/**
 * A cloud folder of My Files, Family Shared or Documents: history and breadcrumbs, search, list
 * or grid, uploads, the clipboard, and the entry sheet with its rename/move/trash dialogs.
 */
@Composable
internal fun CloudFilesBrowser(
    vm: AppViewModel,
    app: Screen.App,
    destination: Destination,
    notice: (String) -> Unit,
    view: (FileView) -> Unit,
    onLocations: () -> Unit,
) {
    // files is read from the screen state on each recomposition, so readOnly, the entry list and
    // the breadcrumbs all follow the view model's current folder.
    val files = app.files
    // The context goes to the grid cells and list rows, which take it as a plain argument.
    val context = LocalContext.current
    // Media spaces are browsed here but never changed; their entries can only be copied out.
    val readOnly = files.space in mediaFileSpaces
    // The clipboard is kept as a State, not unwrapped, so pasteHere reads its value at click time
    // rather than at composition time.
    val clipboard = vm.fileClipboard.collectAsState()
    // While a paste runs, the paste and clipboard-cancel buttons are disabled.
    val pasteBusy by vm.pasteBusy.collectAsState()
    // The list starts in the layout the appearance settings chose.
    val startGrid = LocalFamStyle.current.fileLayout == "grid"
    // startGrid is read only when this state is first remembered. A later change to the style's
    // fileLayout does not flip an open page; the tools menu receives grid instead.
    val grid = remember { mutableStateOf(startGrid) }
    // Query and selection are keyed on space and path, so opening another folder starts both
    // empty. A search in "docs" does not carry into "docs/old".
    val query = remember(files.space, files.path) { mutableStateOf("") }
    // The selection holds entry names, which only mean something inside one folder; the key resets
    // it whenever the folder changes.
    val selected = remember(files.space, files.path) { mutableStateOf(emptySet<String>()) }
    // selectionMode has no key, so it can stay on across folders even though selected is emptied.
    val selectionMode = remember { mutableStateOf(false) }
    // sheet holds the entry whose action sheet is open; null means the sheet is closed.
    val sheet = remember { mutableStateOf<FileEntry?>(null) }
    val editName = remember { mutableStateOf("") }
    // dialog names the open dialog ("rename", "move", "trash", "folder" or "paste"). The empty
    // string means none is open, and FilesDialog returns early on it.
    val dialog = remember { mutableStateOf("") }
    // info holds the full path of the entry whose details are shown; the empty string means the
    // details view is closed.
    val info = remember { mutableStateOf("") }
    // The tools menu ("menu" while open), its sort ("name", "recent" or "size") and the server trash it opens.
    val tools = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf("name") }
    // While trash is true, the server trash replaces the whole page.
    val trash = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { vm.enqueueUploads(it) }
    // Back climbs to the parent folder before it leaves the destination.
    BackHandler(files.path.isNotEmpty()) { vm.up() }
    // Folders first, then the sort's order, then the name.
    val order = when (sort.value) { "size" -> SizeDescendingComparator(); "recent" -> MtimeDescendingComparator(); else -> DirFirstComparator() }
    // A blank query keeps every entry. Otherwise the trimmed query must appear in the name,
    // ignoring case: " Rep " matches "Annual-report.pdf".
    val entries = files.entries.filter { query.value.isBlank() || it.name.contains(query.value.trim(), ignoreCase = true) }
        .sortedWith(ThenByNameComparator(DirFirstComparator().then(order)))
    // This back handler is registered after the folder one above, so while the trash is open, back
    // closes the trash instead of climbing a folder.
    if (trash.value) {
        BackHandler { trash.value = false }
        FilesToolDialogContent(fc("trash_title"), { trash.value = false }) { FamTrash(vm, notice) }
        // Returning here keeps every state remembered above. The query, the selection and the
        // dialog name are still there when the trash closes.
        return
    }

    Column(Modifier.fillMaxSize()) {
        PageHeading(fc(destination.key), app.me.name)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back and forward walk the view model's folder history for this space. Each button is
            // enabled only when canFolderBack or canFolderForward allows that step.
            IconButton({ vm.folderHistory(false) }, Modifier.testTag("files:back"), enabled = vm.canFolderBack(files.space)) { Icon(FcIcons.back, fc("back")) }
            IconButton({ vm.folderHistory(true) }, Modifier.testTag("files:forward"), enabled = vm.canFolderForward(files.space)) { Icon(FcIcons.forward, fc("next")) }
            // Up is disabled at the space root, where the path is empty.
            IconButton({ vm.up() }, Modifier.testTag("files:up"), enabled = files.path.isNotEmpty()) { UpIcon() }
            IconButton({ vm.retry() }, Modifier.testTag("files:refresh")) { Icon(FcIcons.reload, fc("refresh")) }
            Box {
                IconButton({ tools.value = "menu" }, Modifier.testTag("files:tools")) { Icon(FcIcons.more, fc("files_utilities")) }
                // The menu is shown while tools is non-empty, and dismissing it sets tools back to
                // "". ToolsMenuContent receives the page's layout, sort, trash, selection and
                // dialog states to change them.
                DropdownMenu(tools.value.isNotEmpty(), { tools.value = "" }) { ToolsMenuContent(readOnly, selectionMode, grid, sort, trash, selected, dialog, tools).invoke(this) }
            }
            IconButton({ vm.toggleActivity(true) }, Modifier.testTag("files:transfers")) { Icon(FcIcons.cloud, fc("activity")) }
            // Upload and new folder are offered only in spaces that can be changed.
            if (!readOnly) {
                TextButton({ pick.launch(arrayOf("*/*")) }, Modifier.testTag("files:upload")) { Text(fc("upload")) }
                // The field is cleared before the "folder" dialog opens, so a name typed for an
                // earlier rename does not linger.
                TextButton({ editName.value = ""; dialog.value = "folder" }, Modifier.testTag("files:new-folder")) { Text(fc("new_folder")) }
            }
        }
        // Breadcrumbs: the space root, then one crumb per folder of the path.
        val parts = files.path.split('/').filter { it.isNotEmpty() }
        // The crumb row scrolls sideways, so a deep path stays on one line.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The locations (the phone's storage, the other spaces) sit above the space's root.
            IconButton(onLocations, Modifier.testTag("files:to-locations")) { Icon(FcIcons.files, fc("files_locations")) }
            // The root crumb opens the space with an empty path.
            TextButton({ vm.openFolder(files.space, "") }, Modifier.testTag("files:crumb:")) { Text(fc(destination.key)) }
            // Each crumb opens the path up to and including its folder: for "docs/2023/tax" the
            // crumbs open "docs", "docs/2023" and "docs/2023/tax". Empty pieces are filtered out
            // above, so a leading, trailing or doubled slash adds no crumb.
            parts.forEachIndexed { i, part ->
                val prefix = parts.take(i + 1).joinToString("/")
                Text("/", color = P.muted)
                TextButton({ vm.openFolder(files.space, prefix) }, Modifier.testTag("files:crumb:$prefix")) { Text(part) }
            }
        }
        SearchField(query.value, { query.value = it })
        // The clipboard row appears only while something is staged, and lists the staged names.
        clipboard.value?.let { clip ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    fc(if (clip.move) "file_clipboard_move" else "file_clipboard_ready") + " " + clip.names.joinToString(", "),
                    Modifier.weight(1f), style = FcType.meta, color = P.textSecondary, maxLines = 2,
                )
                // PasteHereAction receives the same arguments pasteHere takes. The button is
                // disabled in read-only spaces and while a paste runs.
                TextButton(PasteHereAction(readOnly, files, vm, clipboard, dialog), Modifier.testTag("files:paste"), enabled = !readOnly && !pasteBusy) {
                    Text(fc(if (clip.move) "files_move_here" else "file_paste"))
                }
                // Cancel empties the clipboard, but not while a paste is still running.
                TextButton({ vm.clearClipboard() }, enabled = !pasteBusy) { Text(fc("cancel")) }
            }
        }
        LocationProgressRow(vm)
        // The selection bar shows while any name is selected, with the count first.
        if (selected.value.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${selected.value.size}", Modifier.weight(1f), style = FcType.meta)
                // Copy stages the selected names with move false, and cut stages them with move
                // true; cut exists only in spaces that can be changed. Both empty the selection
                // afterwards.
                TextButton({ vm.copyFiles(selected.value, false); selected.value = emptySet() }, Modifier.testTag("files:copy")) { CopyButtonLabel() }
                if (!readOnly) TextButton({ vm.copyFiles(selected.value, true); selected.value = emptySet() }, Modifier.testTag("files:cut")) { MoveButtonLabel() }
                // Cancel clears both the names and selection mode.
                IconButton({ selected.value = emptySet(); selectionMode.value = false }) { CancelSelectionIcon() }
            }
        }
        // weight(1f) gives this box all the height left below the fixed rows.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The checks run in order: loading wins over an error, and an error wins over an empty
            // list. The empty text depends on whether a search is active.
            when {
                files.loading -> LazyColumn(Modifier.fillMaxSize()) { item { FilesProgressIndicator(this) } }
                files.error != null -> BusyOrError(Remote(error = files.error)) { vm.retry() }
                entries.isEmpty() -> Box(Modifier.fillMaxSize().padding(30.dp), contentAlignment = Alignment.Center) {
                    Text(fc(if (query.value.isBlank()) "empty_private" else "file_no_matches"), color = P.textSecondary, style = FcType.body)
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize().testTag("files:list"),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(if (grid.value) 12.dp else 8.dp),
                ) {
                    if (grid.value) {
                        // Grid mode pairs the entries into rows of two, so 5 entries give rows of
                        // 2, 2 and 1. These items are indexed by row and have no keys.
                        val rows = entries.chunked(2)
                        // A tapped grid cell opens the viewer with the entry's full path, built
                        // here with full.
                        val cell = FileItemContent(rows, selected, selectionMode, vm, { view(FileView(it, files.space, full(files, it))) }, files, context, sheet)
                        items(rows.size) { i -> with(cell) { invoke(i) } }
                    } else {
                        val row = CloudFileRow(entries, selected, selectionMode, vm, view, files, context, sheet)
                        // List rows are keyed by entry name, so a row keeps its state when sorting
                        // or filtering moves it.
                        items(entries.size, key = { entries[it].name }) { i -> row(this, i) }
                    }
                }
            }
        }
    }

    // The sheet shows whichever entry sheet holds; dismissing it, or any of its actions, sets
    // sheet back to null.
    sheet.value?.let { entry ->
        ModalBottomSheet({ sheet.value = null }) {
            CloudEntrySheetContent(vm, entry, files, readOnly, view, notice, selected, editName, dialog, sheet, info)
            // Download saves the file in the phone's Downloads through the system's download manager.
            if (!entry.isDir) TextButton({ vm.download(entry); sheet.value = null }, Modifier.padding(horizontal = 26.dp).testTag("files:download")) { Text(fc("download")) }
        }
    }
    // The details sheet reads the item's details from the server; a folder's size is measured there.
    if (info.value.isNotEmpty()) FileDetails(vm, files.space, info.value) { info.value = "" }
    // FilesDialog is composed on every pass and draws nothing while dialog is empty.
    FilesDialog(vm, files, dialog, selected, editName, clipboard.value)
}

/** The rename, move, trash, new-folder and paste-confirmation dialogs, by the dialog's name. */
@Composable
private fun FilesDialog(
    vm: AppViewModel,
    files: FilesState,
    dialog: MutableState<String>,
    selected: MutableState<Set<String>>,
    editName: MutableState<String>,
    clip: FileClipboard?,
) {
    // kind is read once per composition, and each branch below switches on it.
    val kind = dialog.value
    if (kind.isEmpty()) return
    // targets are the listed entries whose names are selected, so a selected name missing from the
    // current listing is dropped.
    val targets = files.entries.filter { it.name in selected.value }
    // Closing keeps the selection for "folder" and "paste", which don't use it, and clears it
    // after rename, move and trash.
    val close = { dialog.value = ""; if (kind != "folder" && kind != "paste") selected.value = emptySet() }
    // Folders of this space for the move dialog's picker, read when it opens.
    val folders = remember(kind, files.space) { mutableStateOf(emptyList<FileEntry>()) }
    // The folder list is reset when kind changes and fetched, with an empty path, each time the
    // move dialog opens in this space.
    if (kind == "move") LaunchedEffect(files.space) { folders.value = vm.foldersAt(files.space, "") }
    AlertDialog(
        onDismissRequest = close,
        title = {
            Text(when (kind) {
                "rename" -> fc("files_rename"); "move" -> fc("files_move"); "trash" -> fc("files_move_to_trash")
                "folder" -> fc("new_folder"); else -> fc("file_paste_share_family")
            })
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Trash and paste show the names being confirmed; every other kind edits editName.
                when (kind) {
                    "trash" -> Text(targets.joinToString(", ") { it.name })
                    "paste" -> Text(clip?.names.orEmpty().joinToString(", "))
                    else -> OutlinedTextField(
                        editName.value, { editName.value = it }, Modifier.fillMaxWidth().testTag("files:dialog-field"),
                        singleLine = true, label = { Text(if (kind == "move") fc("destination") else fc("name")) },
                    )
                }
                // Folders that are themselves selected are not offered as destinations. Tapping a
                // folder writes its name into the field.
                if (kind == "move") folders.value.filter { it.name !in selected.value }.forEach { folder ->
                    TextButton({ editName.value = folder.name }) { Text("/" + folder.name) }
                }
            }
        },
        confirmButton = {
            if (kind == "paste") PasteConfirmButton(vm, clip?.move == true, dialog)
            else TextButton({
                // Rename acts on the first target only, while move and trash act on each target.
                // Move strips whitespace and then slashes: " /photos/ " becomes "photos".
                when (kind) {
                    "rename" -> targets.firstOrNull()?.let { vm.renameEntry(it, editName.value) }
                    "move" -> targets.forEach { vm.moveEntry(it, files.space, editName.value.trim().trim('/')) }
                    "trash" -> targets.forEach { vm.deleteEntry(it) }
                    "folder" -> if (editName.value.isNotBlank()) vm.createFolder(editName.value)
                }
                // close runs right after these calls, whatever they lead to. Confirm is enabled
                // for trash and move even with an empty field; rename and new folder need a
                // non-blank name.
                close()
            }, Modifier.testTag("files:dialog-ok"), enabled = kind == "trash" || kind == "move" || editName.value.isNotBlank()) { Text(fc("confirm")) }
        },
        dismissButton = { TextButton(close) { Text(fc("cancel")) } },
    )
}

/** The entry's path from the space root: "" + "a.txt" is "a.txt", "docs" + "a.txt" is "docs/a.txt". */
internal fun full(files: FilesState, entry: FileEntry): String =
    if (files.path.isEmpty()) entry.name else "${files.path}/${entry.name}"

/**
 * Same result as full, written as an extension on FilesState.
 */
internal fun FilesState.fullUrl(entry: FileEntry): String = full(this, entry)

/** Paste the clipboard here. Another space (for example into Family Shared) asks first. */
internal fun pasteHere(readOnly: Boolean, files: FilesState, vm: AppViewModel, clipboard: androidx.compose.runtime.State<FileClipboard?>, dialog: MutableState<String>) {
    // Without a clipboard, nothing happens.
    val clip = clipboard.value ?: return
    // A read-only space never accepts a paste.
    if (readOnly) return
    // A clipboard from this same space pastes at once. One from another space opens the "paste"
    // dialog, whose confirm button is PasteConfirmButton.
    if (clip.space != files.space) dialog.value = "paste" else vm.pasteFiles()
}

/** Switches the files screen to its locations list. */
internal fun locations(location: MutableState<String>) { location.value = "locations" }

/** The actions button's description names the entry, so each row's button is told apart. */
internal fun SemanticsPropertyReceiver.describeEntry(context: Context, entry: FileEntry) = ContentDescriptionSetter(context, entry)(this)

/**
 * composer is ignored; the result is fc(context, key).
 */
internal fun faText(context: Context, @Suppress("UNUSED_PARAMETER") composer: Any?, key: String): String = fc(context, key)

// Selection helpers: the selection is a set of entry names.
internal fun selectedNames(selected: MutableState<Set<String>>): Set<String> = selected.value
/**
 * Selection changes in this code always assign a new set rather than changing the old one, so
 * state readers see each change.
 */
internal fun setSelectedNames(selected: MutableState<Set<String>>, names: Set<String>) { selected.value = names }

/** Long press: adds the entry's name to the selection or takes it out. */
internal class ToggleEntrySelection(private val entry: FileEntry, private val selected: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // Toggling "a.txt" on {"a.txt"} gives {}, and toggling "b.txt" on it gives {"a.txt",
        // "b.txt"}.
        selected.value = if (entry.name in selected.value) selected.value - entry.name else selected.value + entry.name
    }
}
