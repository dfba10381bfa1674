/*
 * Lets the user pick a destination folder, either to copy or move a selection or for a folder
 * rule, by walking a slash-separated path. The caller owns every piece of state: path, space, the
 * new-folder flag and name, busy, error and revision are MutableStates that are read and written
 * here. data holds the listing for the current place, and choose receives the final space and
 * path. Opening a folder appends its name to path, going up or pressing back strips the last
 * segment, and switching space resets path to the root.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Holds no state of its own, so recomposition follows the caller's states. A non-blank folderRule
 * turns on rule mode, which hides the space chips, the new-folder button and the selection count.
 */
class StorageDestinationLambda(private val path: MutableState<String>, private val close: () -> Unit, private val folderRule: String, private val data: Remote, private val action: String, private val space: MutableState<String>, private val newFolder: MutableState<Boolean>, private val name: MutableState<String>, private val revision: MutableIntState, private val count: Int, private val choose: (String, String) -> Unit, private val busy: MutableState<Boolean>, private val scope: CoroutineScope, private val vm: AppViewModel, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        BackHandler {
            // Back removes one segment: "a/b" becomes "a", and "a" has no slash, so it becomes ""
            // (the root). Only at the root does back close the screen.
            if (path.value.isNotBlank()) path.value = path.value.substringBeforeLast('/', "")
            else close()
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = close) { Icon(FcIcons.close, fc("close")) }
                // folderRule is checked before action. With "keep-folder" or "remove-folder" the
                // title names the rule. Otherwise "copy" picks the copy title, and any other
                // action picks the move title.
                Text(
                    when { folderRule == "keep-folder" -> fc("files_rule_keep_folder"); folderRule == "remove-folder" -> fc("files_rule_remove_folder"); action == "copy" -> fc("storage_copy_to"); else -> fc("storage_move_to") },
                    style = FcType.title,
                )
            }
            if (folderRule.isBlank()) Row(modifier = Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Changing space clears path, so the walk starts again at the root of the chosen
                // space.
                FilterChip(selected = space.value == "home", onClick = { space.value = "home"; path.value = "" }, label = { Text(fc("files")) }, modifier = Modifier.testTag("storage:destination:home"))
                FilterChip(selected = space.value == "family", onClick = { space.value = "family"; path.value = "" }, label = { Text(fc("family")) }, modifier = Modifier.testTag("storage:destination:family"))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes the same one-segment step as back, but is disabled at the root, so it
                // never closes the screen.
                IconButton(onClick = { path.value = path.value.substringBeforeLast('/', "") }, enabled = path.value.isNotBlank()) { Icon(FcIcons.up, fc("storage_folder_up")) }
                // At the root, the label shows the space's name instead of an empty path.
                Text(if (path.value.isBlank()) fc(if (space.value == "home") "files" else "family") else path.value, modifier = Modifier.weight(1f), style = FcType.body)
                // Opens the dialog and clears the name each time, so an earlier entry is not
                // carried over.
                if (folderRule.isBlank()) TextButton(onClick = { newFolder.value = true; name.value = "" }, modifier = Modifier.testTag("storage:destination:new-folder")) { Text(fc("storage_new_folder")) }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .testTag("storage:destination:folders"),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A listing that is loading or has failed adds one status item at the top, and
                // that item is handed revision along with the listing.
                if (data.loading || data.error != null) item { BusyOrErrorItem(data, revision)(this) }
                // Only entries flagged isDir are listed. Each is keyed by its name, so names
                // within one listing must be distinct for LazyColumn to accept the keys.
                items(rows(data.value, "entries").filter { flag(it, "isDir") }.size, key = { index -> str(rows(data.value, "entries").filter { flag(it, "isDir") }[index], "name") }) { index -> FolderItem(rows(data.value, "entries").filter { flag(it, "isDir") }, index, path) }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (folderRule.isBlank()) {
                    Text("$count ${fc("storage_selected")}", style = FcType.meta)
                }
                // Choosing takes the folder being viewed, not a tapped row. It stays disabled
                // until the listing has loaded without error.
                Button(onClick = { choose(space.value, path.value) }, modifier = Modifier.fillMaxWidth().testTag("storage:destination:choose"), enabled = !data.loading && data.error == null) { Text(fc("storage_choose_folder")) }
                TextButton(onClick = close, modifier = Modifier.testTag("storage:destination:cancel")) { cancelLabel() }
            }
        }
        // While busy is true, tapping outside the dialog is ignored, and so is its cancel button.
        if (newFolder.value) {
            AlertDialog(
                onDismissRequest = { if (!busy.value) newFolder.value = false },
                confirmButton = { ConfirmButton(scope, vm, space, path, busy, name, newFolder, revision, error).Content() },
                dismissButton = { DismissButton(busy, newFolder) },
                title = { Text(fc("storage_new_folder")) },
                text = { NameField(name = name, error = error) },
            )
        }
    }

}

/** One folder of the listing; a tap opens it, so "a" and "b" give "a/b", and at the root just "b". */
@Composable
private fun FolderItem(folders: List<JsonElement>, index: Int, path: MutableState<String>) {
    // folders must be the same filtered list the caller indexed into, or index would point at a
    // different entry.
    val name = str(folders[index], "name")
    TextButton({ path.value = if (path.value.isBlank()) name else "${path.value}/$name" }, Modifier.fillMaxWidth().testTag("storage:destination:folder:$name")) {
        Text(name, Modifier.weight(1f), style = FcType.item)
    }
}

/** Closes the new-folder form; not while its request runs. */
@Composable
private fun DismissButton(busy: MutableState<Boolean>, newFolder: MutableState<Boolean>) =
    TextButton({ newFolder.value = false }, enabled = !busy.value) { cancelLabel() }

/** The new folder's name, and why the last try failed. */
@Composable
private fun NameField(name: MutableState<String>, error: MutableState<String?>) = Column {
    // Each keystroke writes straight into the caller's name state, which ConfirmButton also
    // receives.
    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("storage:destination:folder-name"), singleLine = true, label = { Text(fc("storage_new_folder")) })
    // The message shows only while error is non-null, and nothing in this field clears it.
    error.value?.let { Text(it, color = p.danger, style = FcType.meta) }
}
