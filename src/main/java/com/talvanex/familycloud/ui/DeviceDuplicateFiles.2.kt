/*
 * Shows groups of duplicate device files, lets the user mark extra copies for the device trash,
 * and lists that trash with restore and permanent delete. A scan counter drives the duplicate
 * LaunchedEffect: each bump rescans, prunes the saved marks to paths still reported, and reports
 * the file count. Marks change through select for bulk rules or toggle for one file. Each change
 * writes a fresh ArrayList into saveable state. confirm passes the marked paths to
 * deviceDuplicateFilesConfirm, then bumps the counter. The trash list follows the same pattern
 * with its own revision counter, bumped after each restore or delete.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvanex.familycloud.R
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.DeviceTrashItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * count receives the number of files across all groups after each successful scan. changed runs
 * only after a confirm that trashed at least one file.
 */
@Composable fun ColumnScope.DeviceDuplicateFiles(vm: AppViewModel, notice: (String) -> Unit, count: (Int) -> Unit, changed: () -> Unit) {
    WithDeviceFileAccess(notice) {
        val context = LocalContext.current
        val opener = rememberDeviceFileOpener(vm, notice); val scope = rememberCoroutineScope()
        // Stays null until the first scan succeeds, and found treats null as no groups.
        val groups = remember { mutableStateOf<List<List<DevicePhoto>>?>(null) }
        // loading starts true, so the marking and review controls stay disabled until the first
        // scan finishes.
        val scan = remember { mutableIntStateOf(0) }; val loading = remember { mutableStateOf(true) }
        // A non-empty pendingRule opens the folder picker for keep_folder or remove_folder. The
        // rule and the picked folder survive recreation through rememberSaveable.
        val rulesOpen = remember { mutableStateOf(false) }; val pendingRule = rememberSaveable { mutableStateOf("") }
        val folder = rememberSaveable { mutableStateOf("") }; val reviewing = rememberSaveable { mutableStateOf(false) }
        // Holds the paths marked for trash as an ArrayList so it can be saved. Every writer
        // assigns a new list rather than changing this one in place.
        val selected = rememberSaveable { mutableStateOf(arrayListOf<String>()) }; val partial = remember { mutableStateOf(false) }
        val moving = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(scan.intValue) {
            loading.value = true
            // Only IOException is caught. It leaves the previous groups and marks as they were and
            // shows the message, while finally still clears loading.
            try {
                val result = offMain { scanDeviceDuplicates(context) }
                groups.value = result.groups; partial.value = result.partial
                // Drops marks for paths the new scan no longer reports, such as copies just
                // trashed, so they cannot reach the next confirm.
                val known = result.groups.flatten().map { it.path }.toSet()
                selected.value = ArrayList(selected.value.filter { it in known })
                count(result.groups.flatten().size)
            } catch (e: IOException) { error.value = e.message ?: fc(context, "file_unavailable") } finally { loading.value = false }
        }
        // trashPaths gives set lookups. chosen follows scan order and holds only marked paths that
        // the current scan still reports.
        val found = groups.value.orEmpty(); val trashPaths = selected.value.toSet(); val chosen = found.flatten().filter { it.path in trashPaths }
        // Gates the marking controls: nothing can be edited while a scan or move runs, or while
        // there are no groups.
        val safe = !loading.value && !moving.value && found.isNotEmpty()

        // Marks every copy except the one the rule keeps; folder rules keep or drop the copies inside the folder.
        fun select(rule: String, scopeFolder: String = "") {
            // The trailing slash keeps folder a from matching a sibling such as ab/x.jpg. An empty
            // scopeFolder matches every file.
            fun inFolder(photo: DevicePhoto) = scopeFolder.isEmpty() || photo.path.startsWith("$scopeFolder/")
            // Depth counts '/' in the path, so a/b/c.jpg (2) is deeper than a/c.jpg (1).
            val byDepth = compareBy<DevicePhoto> { photo -> photo.path.count { it == '/' } }
            // keep_folder marks the outside copies only if the group has one inside, and
            // remove_folder marks the inside copies only if one lies outside. A group therefore
            // never ends fully marked, and groups the rule cannot split stay unmarked.
            val next = found.flatMap { group ->
                when (rule) {
                    "keep_folder" -> if (group.any { inFolder(it) }) group.filter { !inFolder(it) } else emptyList()
                    "remove_folder" -> if (group.any { !inFolder(it) }) group.filter { inFolder(it) } else emptyList()
                    else -> {
                        // On ties, maxBy, maxWith and minWith return the first matching copy, and
                        // any unknown rule keeps the first copy. For a group of three, two get
                        // marked.
                        val keeper = when (rule) { "newest" -> group.maxBy { it.entry.mtime }; "deepest" -> group.maxWith(byDepth); "shallowest" -> group.minWith(byDepth); else -> group.first() }
                        group.filter { it.path != keeper.path }
                    }
                }
            }.map { it.path }
            // Replaces the marks rather than merging, so earlier rules and toggles are discarded.
            selected.value = ArrayList(next)
            // Reports when the rule marked nothing, for example keep_folder at the root, where
            // every copy is inside, and otherwise clears any old error.
            error.value = if (selected.value.isEmpty()) fc(context, "files_rule_empty") else null
        }

        // At least one copy of each group has to stay unmarked.
        fun toggle(group: List<DevicePhoto>, photo: DevicePhoto, trash: Boolean) {
            // Marking is refused when every other copy is already marked. In a pair with one copy
            // marked, the second cannot be marked. Unmarking is always allowed.
            if (trash && group.none { it.path != photo.path && it.path !in trashPaths }) { error.value = fc(context, "files_leave_one"); return }
            error.value = null
            selected.value = ArrayList(if (trash) trashPaths + photo.path else trashPaths - photo.path)
        }

        fun confirm() {
            moving.value = true; error.value = null
            scope.launch {
                // Collects the moved paths inside deviceDuplicateFilesConfirm. The catch and
                // finally read it even after a failure.
                val trashed = ArrayList<String>()
                // Cancellation is rethrown. Any other exception becomes the shown error, and the
                // review closes if some files already moved, since its list is now stale.
                try {
                    // A kept copy that no longer matches the marked ones by fingerprint stops the move (files_keeper_changed).
                    offMain { deviceDuplicateFilesConfirm(found, context, trashPaths, trashed) }
                    reviewing.value = false; notice(context.getString(R.string.fa_files_device_trashed, trashed.size))
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) { error.value = e.message ?: fc(context, "file_unavailable"); if (trashed.isNotEmpty()) reviewing.value = false }
                finally {
                    // Unmarks only what actually moved, so after a partial failure the rest stay
                    // marked for a retry.
                    selected.value = ArrayList(trashPaths - trashed.toSet())
                    // The rescan and changed() run only when something moved. moving clears last,
                    // re-enabling the controls.
                    if (trashed.isNotEmpty()) { scan.intValue++; changed() }; moving.value = false
                }
            }
        }

        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // Shown when the scan reports that it could not cover everything.
        if (partial.value) Text(fc("storage_duplicate_partial"), Modifier.padding(horizontal = 16.dp), color = P.textSecondary)
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = P.danger) }
        // weight(1f) needs the ColumnScope receiver and gives the list the height left over by the
        // bars above and below.
        LazyColumn(Modifier.weight(1f).testTag("device:duplicates"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { Text(fc("files_duplicates"), fontWeight = FontWeight.SemiBold); Text(fc("store_duplicate_purpose"), color = P.textSecondary, fontSize = 12.sp); Text(fc("files_duplicates_help"), color = P.textSecondary, fontSize = 11.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box { TextButton(onClick = { rulesOpen.value = true }, enabled = safe) { Text(fc("files_duplicate_rules")) }
                        DropdownMenu(expanded = rulesOpen.value, onDismissRequest = { rulesOpen.value = false }) {
                            DropdownMenuItem(text = { Text(fc("files_rule_newest")) }, onClick = { rulesOpen.value = false; select("newest") })
                            DropdownMenuItem(text = { Text(fc("files_rule_deepest")) }, onClick = { rulesOpen.value = false; select("deepest") })
                            DropdownMenuItem(text = { Text(fc("files_rule_shallowest")) }, onClick = { rulesOpen.value = false; select("shallowest") })
                            // The folder rules reset the picker to the root and open it instead of
                            // selecting right away. The same applies to the next item.
                            DropdownMenuItem(text = { Text(fc("files_rule_keep_folder")) }, onClick = { rulesOpen.value = false; folder.value = ""; pendingRule.value = "keep_folder" })
                            DropdownMenuItem(text = { Text(fc("files_rule_remove_folder")) }, onClick = { rulesOpen.value = false; folder.value = ""; pendingRule.value = "remove_folder" }) } }
                    // Refresh only needs the scan to be idle, and bumping scan reruns the effect.
                    TextButton(onClick = { scan.intValue++ }, enabled = !loading.value) { Text(fc("refresh")) } } } } }
            // Each group gets a header keyed by its first path, showing the copy count, total size
            // and first name.
            found.forEach { group -> item(key = "group:${group.first().path}") { QuotaCard(fc(context, "dup_group").format(group.size, vm.formatSize(group.sumOf { it.entry.size }.toLong()), group.first().entry.name)) }
                items(group, key = { it.path }) { photo -> fun open(target: DevicePhoto) = opener(target.path, target.entry)
                    // Check changes go through toggle, so the one-copy rule holds there too.
                    // Tapping the card opens the file.
                    StorageEntryCard(photo, checked = photo.path in trashPaths, toggle = { toggle(group, photo, it) }, enabled = safe, trashMode = true) { open(photo) } }
            } }
        if (pendingRule.value.isNotEmpty()) {
            val prefix = if (folder.value.isEmpty()) "" else "${folder.value}/"
            // Lists the next folder level below the current one, e.g. folder DCIM with
            // DCIM/Camera/x.jpg yields Camera. A file directly in DCIM gives an empty parent and
            // is filtered out.
            val children = found.asSequence().flatten().map { it.path }.filter { it.startsWith(prefix) }
                .map { it.removePrefix(prefix).substringBeforeLast('/', "") }.filter { it.isNotEmpty() }.map { it.substringBefore('/') }.distinct().sorted().toList()
            Dialog(onDismissRequest = { pendingRule.value = "" }, properties = DialogProperties(usePlatformDefaultWidth = false)) { Card(Modifier.fillMaxWidth().padding(16.dp)) { Column(Modifier.padding(16.dp)) {
                Text(fc("files_duplicate_scope_prompt"), fontWeight = FontWeight.SemiBold); Text(folder.value.ifEmpty { "/" }, fontSize = 12.sp)
                // Goes up one level. From a top-level folder, substringBeforeLast yields empty,
                // which is the root.
                if (folder.value.isNotEmpty()) TextButton(onClick = { folder.value = folder.value.substringBeforeLast('/', "") }) { Text("..") }
                children.forEach { child -> TextButton(onClick = { folder.value = prefix + child }) { Text(child) } }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { pendingRule.value = "" }) { Text(fc("cancel")) }
                    // Applies the pending rule scoped to the chosen folder and closes the picker.
                    TextButton(onClick = { select(pendingRule.value, folder.value); pendingRule.value = "" }) { Text(fc("files_accept_plan")) } } } } }
        }
        // Summarises the marked count and size, and opens the review.
        if (chosen.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Text(context.getString(R.string.fa_storage_selection_summary, chosen.size, vm.formatSize(chosen.sumOf { it.entry.size })), Modifier.weight(1f), style = FcType.item); TextButton(onClick = { reviewing.value = true }, modifier = Modifier.testTag("device:review"), enabled = safe) { Text(fc("files_accept_plan")) } }
        // The review hides once nothing is marked. While a move runs, dismissing it is ignored.
        if (reviewing.value && chosen.isNotEmpty()) Dialog(onDismissRequest = { if (!moving.value) reviewing.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) { Card(Modifier.fillMaxWidth().padding(16.dp)) { Column(Modifier.padding(16.dp)) {
            Text(fc("files_duplicate_review"), fontWeight = FontWeight.SemiBold); Text(fc("files_duplicate_plan_warning"))
            LazyColumn(Modifier.heightIn(max = 320.dp)) { items(chosen, key = { it.path }) { Text(it.path, fontSize = 12.sp) } }
            error.value?.let { Text(it, color = P.danger) }
            if (moving.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { reviewing.value = false }, enabled = !moving.value) { Text(fc("cancel")) }
                // Also disabled during a scan, so the move never works from groups being replaced.
                TextButton(onClick = { confirm() }, enabled = !moving.value && !loading.value) { Text(fc("trash")) } } } } }
    }
}

/**
 * Loads the device trash off the main thread and reloads it after each restore or permanent
 * delete. Deleting goes through a confirmation dialog.
 */
@Composable fun DeviceTrashList(vm: AppViewModel, notice: (String) -> Unit, changed: () -> Unit) {
    WithDeviceFileAccess(notice) {
        val context = LocalContext.current
        // removing holds the item awaiting delete confirmation. revision is bumped to reload the
        // list.
        val scope = rememberCoroutineScope(); val items = remember { mutableStateOf<List<DeviceTrashItem>?>(null) }; val removing = remember { mutableStateOf<DeviceTrashItem?>(null) }; val revision = remember { mutableIntStateOf(0) }; val busy = remember { mutableStateOf(false) }
        // A failed load shows an empty list plus a notice, rather than leaving the connecting card
        // up.
        LaunchedEffect(revision.intValue) { try { items.value = offMain { loadDeviceTrash(context) } } catch (e: IOException) { items.value = emptyList(); notice(e.message ?: fc(context, "file_unavailable")) } }
        // busy disables every action until the call ends. Success bumps revision and calls
        // changed. finally clears busy and closes the dialog whether or not the call worked, and
        // only IOException is caught.
        fun update(item: DeviceTrashItem, permanent: Boolean) { busy.value = true; scope.launch { try { offMain { if (permanent) deleteDeviceTrash(context, item) else restoreDeviceTrash(context, item) } ; revision.intValue++; changed(); notice(fc(context, if (permanent) "files_device_deleted" else "restored")) } catch (e: IOException) { notice(e.message ?: fc(context, "file_unavailable")) } finally { busy.value = false; removing.value = null } } }
        // The bottom padding adds LocalBottomChromeInset so the last item clears the app chrome.
        LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 16.dp + LocalBottomChromeInset.current)) {
            // null means still loading, and an empty list shows the empty card.
            if (items.value == null) item { QuotaCard(fc("connecting")) }
            if (items.value?.isEmpty() == true) item { QuotaCard(fc("device_trash_empty")) }
            // Keyed by id rather than path.
            items(items.value.orEmpty(), key = { it.id }) { item ->
                StorageEntryCard(DevicePhoto(item.path, item.entry), false, {}, enabled = !busy.value) { removing.value = item }
                Row(Modifier.fillMaxWidth().padding(start = 12.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { update(item, false) }, enabled = !busy.value) { Text(fc("restore")) }
                    // Only opens the confirmation. Deleting happens from the dialog.
                    TextButton(onClick = { removing.value = item }, enabled = !busy.value) { Text(fc("files_delete_forever"), color = P.danger) } } } }
        // The dialog cannot be dismissed while a call runs.
        removing.value?.let { item ->
            AlertDialog(onDismissRequest = { if (!busy.value) removing.value = null }, title = { Text(fc("files_delete_forever_confirm")) }, text = { Text(item.entry.name) },
                confirmButton = { TextButton(onClick = { update(item, true) }, enabled = !busy.value) { Text(fc("files_delete_forever"), color = P.danger) } },
                dismissButton = { TextButton(onClick = { removing.value = null }, enabled = !busy.value) { Text(fc("cancel")) } }) }
    }
}
