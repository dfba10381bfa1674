/*
 * Scans the device for duplicate photo groups whenever the config or the scan counter changes,
 * then shows a summary with the number of extra copies. The user can open a review list to toggle
 * individual paths. The selected paths live in saveable state, and confirm() moves them on the IO
 * dispatcher through deviceDuplicateFilesConfirm. Afterwards it drops the moved paths from the
 * selection, reports the result and bumps the counter, which triggers a fresh scan.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talvanex.familycloud.files.DevicePhoto
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists duplicate photos on this device and moves the chosen copies to the device trash. */
@Composable
fun DeviceDuplicateFiles(config: Config?, notice: (String) -> Unit, changed: () -> Unit) {
    val context = LocalContext.current
    var groups by remember { mutableStateOf<List<List<DevicePhoto>>?>(null) }
    var reviewing by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(true) }
    // Incrementing this counter restarts the LaunchedEffect below, which forces a rescan after
    // each confirm.
    var scan by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(config, scan) {
        // With a null config no scan starts and scanning stays true, so the note keeps showing the
        // scanning text.
        val active = config ?: return@LaunchedEffect
        scanning = true
        try {
            groups = listDevicePhotoGroups(context, active)
        } catch (e: IOException) {
            // On failure groups keeps its previous value, so rows from an earlier scan stay
            // visible next to the error.
            error = e.message.orEmpty()
        } catch (e: SecurityException) {
            error = e.message.orEmpty()
        } finally {
            scanning = false
        }
    }
    val all = groups.orEmpty()
    val rows = remember(all) { all.flatten() }
    // The selection is stored as an ArrayList of paths so rememberSaveable can keep it, and each
    // change assigns a new list so the state change is noticed.
    var selected by rememberSaveable {
        mutableStateOf<ArrayList<String>>(arrayListOf())
    }
    // This is a set view used for membership tests; it is rebuilt only when a new selected list is
    // assigned.
    val selectedPaths = remember(selected) { selected.toSet() }

    // Moves the selected copies away from the main thread, then scans again.
    fun confirm() {
        moving = true
        error = ""
        scope.launch {
            // Confirm appends each path as soon as that file is moved, so after a failure part way
            // through this still holds the paths that did move.
            val completed = mutableListOf<String>()
            try {
                withContext(Dispatchers.IO) {
                    deviceDuplicateFilesConfirm(all, context, selectedPaths, completed)
                }
            } catch (e: IOException) {
                error = e.message.orEmpty()
            } catch (e: IllegalStateException) {
                error = e.message.orEmpty()
            }
            // Only moved paths leave the selection; paths that were not moved stay selected so
            // they can be retried.
            selected = ArrayList(selected.filterNot { it in completed })
            moving = false
            if (completed.isNotEmpty()) {
                notice(fc(context, "files_duplicates_moved"))
                changed()
            }
            // Review closes only on success; with an error the user stays on the review list with
            // the remaining selection.
            if (error.isEmpty()) reviewing = false
            scan++
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = p.canvas) {
        // Review needs rows; if a rescan finds none, the summary shows even while reviewing is
        // still true.
        if (reviewing && rows.isNotEmpty()) {
            BackHandler { reviewing = false }
            DeviceDuplicateFilesReview(
                rows,
                selectedPaths,
                onToggle = { path ->
                    selected = ArrayList(if (path in selectedPaths) selected - path else selected + path)
                },
                onBack = { reviewing = false }
            )
            // Returning here skips the summary screen while review is open.
            return@Surface
        }
        // Every group counts all copies but one, so groups of sizes 3 and 2 give 2 + 1 = 3
        // duplicates.
        val duplicateCount = all.sumOf { group -> group.size - 1 }
        val removeText = fc(
            context,
            "files_duplicates_remove",
            selectedPaths.size.toLong(),
            mapOf("n" to selectedPaths.size.toString())
        )
        SettingsScaffold(
            title = fc(context, "files_duplicates_title"),
            onUp = { DeviceFilesController.closeSettings() },
            note = when {
                scanning -> fc(context, "files_duplicates_scanning")
                duplicateCount == 0 -> fc(context, "files_duplicates_empty")
                else -> fc(
                    context,
                    "files_duplicates_note",
                    duplicateCount.toLong(),
                    mapOf("n" to duplicateCount.toString())
                ) + " " + fc(context, "files_duplicates_guided")
            },
            error = error.takeIf { it.isNotEmpty() }
        ) {
            // While anything is selected only the remove button shows, and it is disabled during a
            // move.
            if (selectedPaths.isNotEmpty()) {
                PrimaryButton(removeText, enabled = !moving, onClick = { confirm() }, modifier = Modifier)
            } else {
                // The back and choose buttons appear only once a scan has finished, one for each
                // count case.
                if (!scanning && duplicateCount == 0) {
                    PrimaryButton(
                        fc(context, "cont_back"),
                        onClick = { DeviceFilesController.closeSettings() },
                        modifier = Modifier
                    )
                }
                if (!scanning && duplicateCount != 0) {
                    PrimaryButton(fc(context, "files_duplicates_choose"), onClick = {
                        error = ""
                        reviewing = true
                    }, modifier = Modifier)
                }
            }
        }
    }
}
