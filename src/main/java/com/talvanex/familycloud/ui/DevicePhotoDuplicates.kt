/*
 * Finds groups of identical photos on the phone, keyed by a hash-and-size fingerprint, optionally
 * with matching cloud photos, and lets the user delete or trash single copies.
 * DevicePhotoDuplicates remembers all page state in Compose state holders;
 * scanDevicePhotoDuplicates writes the scan's groups, counters, error and running job into holders
 * of the same shape. The small action factories only set a nullable holder, and a non-null value
 * opens the matching dialog or the full-screen cloud viewer. After any deletion the groups are
 * rebuilt through withCopies, so only groups that still hold more than one copy stay listed.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.R
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.PhotoFingerprint
import com.talvanex.familycloud.files.devicePhotos
import com.talvanex.familycloud.files.fingerprintPhoto
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * The photo tools' duplicates page: finds identical photos on this phone and, when asked, the
 * cloud copies of each. A phone copy whose photo the cloud holds can be deleted from the phone to
 * free space; any other phone copy goes to the phone's trash instead.
 */
@Composable
internal fun DevicePhotoDuplicates(vm: AppViewModel, notice: (String) -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the scope choice survives activity recreation; scan results, counters and dialogs are
    // plain remember state and start empty again.
    val compareCloud = rememberSaveable { mutableStateOf(true) }
    val listing = remember { mutableStateOf(false) }
    val total = remember { mutableIntStateOf(0) }
    val checked = remember { mutableIntStateOf(0) }
    // Holds the running scan's job and is null when idle; running below is derived from it and
    // disables the scope buttons and row actions.
    val job = remember { mutableStateOf<Job?>(null) }
    val groups = remember { mutableStateOf(listOf<PhotoMatchGroup>()) }
    val partial = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val deleteDevice = remember { mutableStateOf<DevicePhoto?>(null) }
    val openCloud = remember { mutableStateOf<JsonElement?>(null) }
    val deleteCloud = remember { mutableStateOf<JsonElement?>(null) }
    val running = job.value != null
    // While a cloud photo is open, the viewer replaces the whole page and returns early, so the
    // page's BackHandler and dialogs are not composed.
    openCloud.value?.let { DuplicatePhotoViewer(vm, it, notice, openCloud, groups).invoke(); return }
    // Back cancels any running scan before closing, so a scan cannot keep writing into the state
    // of a page that is gone.
    BackHandler { job.value?.cancel(); close() }
    Column(Modifier.fillMaxSize().testTag("duplicates:screen")) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ job.value?.cancel(); close() }) { Icon(FcIcons.close, fc("back")) }
            Text(fc("photo_duplicates"), style = FcType.title)
        }
        WithDeviceFileAccess(notice) {
            val items = groups.value
            // Built once per composition from the current groups and passed to every row at the
            // items call below.
            val content = ItemContent(items, context, vm, running, notice, deleteDevice, openCloud, deleteCloud)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Text(fc("photo_duplicates_scope"), style = FcType.meta)
                    Row {
                        // One button per scope, phone only (false) or phone and cloud (true); both
                        // are disabled during a scan so the scope cannot change partway through.
                        listOf(false to "photo_duplicates_device", true to "photo_duplicates_both").forEach { (cloud, label) ->
                            TextButton({ compareCloud.value = cloud }, Modifier.testTag("duplicates:cloud:$cloud"), enabled = !running) {
                                Text((if (compareCloud.value == cloud) "✓ " else "") + fc(label))
                            }
                        }
                    }
                    DevicePhotoDuplicatesItem(compareCloud.value, running, context, vm, scope, listing, total, checked, job, groups, partial, done, error).invoke(this)
                }
                // The key is the group's hash and size, the same pair the scan groups by, so each
                // group keeps its identity as rows drop out after deletions.
                items(items.size, key = { "${items[it].key.hash}:${items[it].key.size}" }) { content.invoke(this, it) }
            }
        }
    }
    deleteDevice.value?.let { photo ->
        val inCloud = groups.value.any { g -> photo in g.device && g.cloud.isNotEmpty() }
        // Remembered inside the dialog; while true, dismissing and both buttons are blocked until
        // the deletion finishes.
        var busy by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!busy) deleteDevice.value = null },
            title = { Text(photo.entry.name) },
            text = { Text(fc(if (inCloud) "photo_duplicate_delete_note" else "files_device_trash_help")) },
            dismissButton = { TextButton({ deleteDevice.value = null }, enabled = !busy) { Text(fc("cancel")) } },
            confirmButton = {
                TextButton({
                    busy = true
                    scope.launch {
                        try {
                            // Only a photo the cloud holds leaves the phone for good; the rest can
                            // still be restored from the phone's trash.
                            offMain { if (inCloud) deleteLocalPhoto(context, photo) else moveToDeviceTrash(context, photo) }
                            // Removes the photo from every group, then withCopies drops groups
                            // left with one copy, e.g. two phone copies and no cloud copy become
                            // one copy, and the group disappears.
                            groups.value = groups.value.map { g -> g.copy(device = g.device - photo) }.withCopies()
                            // The deleted path no longer marks a verified cloud copy for the
                            // phone's files page.
                            vm.verifiedCloudCopies.value = vm.verifiedCloudCopies.value - photo.path
                            notice(if (inCloud) fc(context, "photo_duplicate_device_deleted") else context.getString(R.string.fa_files_device_trashed, 1))
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that leaving the page is not reported as
                            // a failed deletion.
                            throw e
                        } catch (e: Exception) {
                            notice(e.message ?: fc(context, "file_unavailable"))
                        } finally {
                            // Runs on success and failure alike, so the dialog always closes once
                            // the attempt ends.
                            busy = false
                            deleteDevice.value = null
                        }
                    }
                }, Modifier.testTag("duplicates:delete-confirm"), enabled = !busy) { Text(fc(if (inCloud) "photo_duplicate_delete_device" else "trash")) }
            },
        )
    }
    // Trashing a cloud copy goes through the shared trash dialog; the ids it reports as moved are
    // removed from the groups.
    deleteCloud.value?.let { photo ->
        PhotoTrashDialog(vm, listOf(photo), notice, { deleteCloud.value = null }, moved = { moved ->
            removeCloudMatches(vm, groups, moved)
        })
    }
}

/**
 * Starts a scan into the page's state: lists the phone's photos, fingerprints each one (the
 * counter moves per photo), then, when [compareCloud] is set, asks the server which it holds. A
 * new scan replaces a running one; a file that can't be read marks the result partial.
 */
internal fun scanDevicePhotoDuplicates(
    compareCloud: Boolean, vm: AppViewModel, scope: CoroutineScope, groups: MutableState<List<PhotoMatchGroup>>,
    partial: MutableState<Boolean>, done: MutableState<Boolean>, checked: MutableIntState, listing: MutableState<Boolean>,
    error: MutableState<String?>, context: Context, total: MutableIntState, job: MutableState<Job?>,
) {
    // The cancelled job's finally block leaves job.value alone because it no longer matches that
    // job, so the new job set below stays in place.
    job.value?.cancel()
    // State is reset before launching, so the page shows an empty listing phase instead of the
    // previous scan's groups.
    groups.value = emptyList(); partial.value = false; done.value = false; error.value = null
    checked.intValue = 0; total.intValue = 0; listing.value = true
    job.value = scope.launch {
        // Kept so the finally block can tell whether this job is still the current one.
        val self = currentCoroutineContext()[Job]
        try {
            // Also returns whether the listing itself was incomplete, which starts the partial
            // flag.
            val (photos, incomplete) = offMain { devicePhotos(context) }
            listing.value = false
            total.intValue = photos.size
            partial.value = incomplete
            // Keeps first-seen order; the later sort by size is stable, so equal-sized groups stay
            // in listing order.
            val found = linkedMapOf<PhotoFingerprint, MutableList<DevicePhoto>>()
            for (photo in photos) {
                try {
                    // Photos with equal fingerprints land in one list; a photo that throws
                    // IOException is left out of every group, marks the result partial, and is
                    // still counted.
                    found.getOrPut(offMain { fingerprintPhoto(context, photo) }) { mutableListOf() } += photo
                } catch (_: IOException) {
                    partial.value = true
                }
                // Incremented for unreadable photos too, so checked reaches total when the loop
                // ends.
                checked.intValue++
            }
            // Without the cloud scope the map is empty, so every group's cloud list is empty and
            // no server call is made.
            val cloud = if (compareCloud) offMain { cloudCopies(vm, found.keys) } else emptyMap()
            // withCopies keeps a single phone photo only if it has a cloud match (1 + 1 > 1); a
            // photo with no duplicate at all is dropped. Groups of the largest files come first.
            groups.value = found.map { (key, device) -> PhotoMatchGroup(key, device, cloud[key].orEmpty()) }
                .withCopies().sortedByDescending { it.key.size }
            // The phone's files page marks these copies as safe in the cloud.
            if (compareCloud) vm.verifiedCloudCopies.value = groups.value.filter { it.cloud.isNotEmpty() }
                .flatMap { g -> g.device.mapNotNull { p -> p.entry.version?.let { p.path to it } } }.toMap()
            // Set only after the whole scan succeeds; a failure sets error instead and leaves done
            // false.
            done.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure ends the scan with a message, falling back to a generic text when
            // the exception has none.
            error.value = e.message ?: fc(context, "file_unavailable")
        } finally {
            listing.value = false
            // A newer scan has already installed its own job, so only the current job clears the
            // holder.
            if (job.value == self) job.value = null
        }
    }
}

/** The cloud photos matching each fingerprint, asked in batches of 128. */
private fun cloudCopies(vm: AppViewModel, keys: Collection<PhotoFingerprint>): Map<PhotoFingerprint, List<JsonElement>> =
    keys.chunked(128).flatMap { chunk ->
        vm.service.requestJson("POST", "/api/photos/matches", jb("fingerprints" to JsonArray(chunk.map { jb("hash" to it.hash, "size" to it.size) }))).rows()
    }.groupBy { PhotoFingerprint(it.str("hash"), it.num("size").toLong()) }

/**
 * Takes the trashed cloud photos out of their groups; a group left with one copy goes. (The trash
 * dialog has already told [vm], which forgets every verified copy.)
 */
internal fun removeCloudMatches(vm: AppViewModel, groups: MutableState<List<PhotoMatchGroup>>, matches: Set<String>) {
    // Cloud copies are matched by their id string, e.g. a group of one phone copy and one trashed
    // cloud copy drops to one copy and leaves the list.
    groups.value = groups.value.map { g -> g.copy(cloud = g.cloud.filter { it.str("id") !in matches }) }.withCopies()
}

/** The groups that still hold more than one copy. */
private fun List<PhotoMatchGroup>.withCopies() = filter { it.device.size + it.cloud.size > 1 }

/** One copy in a group: its picture, name, where it is, and the delete action. Tapping opens it. */
@Composable
internal fun DuplicateCopy(
    title: String, label: String, path: String, source: Any?, allowLocal: Boolean, enabled: Boolean,
    onLocal: () -> Unit, onDelete: (() -> Unit)?, deleteLabel: String,
) {
    // Tapping anywhere on the row runs onLocal, but only while enabled.
    Row(Modifier.fillMaxWidth().clickable(enabled, onClick = onLocal), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).background(P.panel2)) {
            AsyncImage(source, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, style = FcType.item, maxLines = 1)
            // A copy without a path shows only its location label.
            Text(if (path.isEmpty()) label else "$label · $path", color = P.textSecondary, style = FcType.meta)
            // A phone copy whose photo is also in the cloud: deleting it keeps the cloud copy.
            if (allowLocal) Text(fc("photo_duplicate_delete_note"), color = P.textSecondary, style = FcType.meta)
        }
        // The delete button appears only when a delete action is given; its test tag combines the
        // label and the title.
        if (onDelete != null) TextButton(onDelete, Modifier.testTag("duplicates:delete:$label:$title"), enabled = enabled) { Text(deleteLabel) }
    }
}

/** Opens a phone copy: a picture in the app's preview, anything else in another app. */
internal class DeviceDuplicateAction(
    private val column: ColumnScope,
    private val context: Context,
    private val photo: DevicePhoto,
    private val notice: (String) -> Unit,
) : () -> Unit {
    /**
     * Any failure to open the file, such as no app able to show it, becomes a notice instead of an
     * exception.
     */
    override fun invoke() {
        runCatching { openDeviceFile(context, photo.path, photo.entry.name) }.onFailure { notice(fc(context, "file_no_app")) }
    }
}

/**
 * These factories only set a holder; the duplicates page reacts to a non-null value by opening the
 * delete dialog, the viewer or the cloud trash dialog.
 */
internal fun deleteDeviceAction(photo: DevicePhoto, deleteDevice: MutableState<DevicePhoto?>): () -> Unit = { deleteDevice.value = photo }
internal fun openCloudAction(photo: JsonElement, openCloud: MutableState<JsonElement?>): () -> Unit = { openCloud.value = photo }
internal fun deleteCloudAction(photo: JsonElement, deleteCloud: MutableState<JsonElement?>): () -> Unit = { deleteCloud.value = photo }

/**
 * One cloud photo full screen, with zoom; its trash action hands the moved ids to [deleteMatches]
 * and goes back.
 */
@Composable
internal fun FamPhotoViewer(vm: AppViewModel, photo: JsonElement, onBack: () -> Unit, notice: (String) -> Unit, deleteMatches: (Set<String>) -> Unit) {
    // Keyed by the photo id, so a different photo starts with a fresh zoom.
    val zoom = remember(photo.str("id")) { PhotoZoomState() }
    var trash by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("photo:viewer")) {
        ZoomablePhoto(vm, photo, zoom, {}, notice)
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, Modifier.testTag("photo:close")) { Icon(FcIcons.close, fc("back"), tint = Color.White) }
            Text(photo.str("name"), Modifier.weight(1f), color = Color.White, maxLines = 1)
            // The trash action is offered only when the photo carries a non-blank trashVersion.
            if (photo.str("trashVersion").isNotBlank()) TextButton({ trash = true }, Modifier.testTag("photo:trash")) { Text(fc("photos_trash_title")) }
        }
    }
    // After a successful move, the moved ids are reported first and the viewer then closes.
    if (trash) PhotoTrashDialog(vm, listOf(photo), notice, { trash = false }, moved = { moved ->
        deleteMatches(moved); onBack()
    })
}

/** The tools menu's video entry, checked while the timeline shows videos only. */
@Composable
internal fun VideoFilterLabel(filter: MutableState<String>) = Text((if (filter.value == "video") "✓ " else "") + fc("videos"))
