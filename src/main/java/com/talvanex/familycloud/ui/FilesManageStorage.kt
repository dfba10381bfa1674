package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.R
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableIntState
import android.os.StatFs
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.DeviceTrash
import com.talvanex.familycloud.files.DeviceTrashItem
import com.talvanex.familycloud.files.deviceDuplicateFiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull

/**
 * Manage storage, for the phone or for the account's cloud files (the scope selector switches
 * while the account may use Files): the phone's large files, duplicate files and trash, or the
 * cloud's clean-up workspace, its duplicates and the server trash, each a card that opens its own
 * page ([screen] holds which). Back returns to the cards, then to the locations.
 */
@Composable
internal fun FilesManageStorage(vm: AppViewModel, notice: (String) -> Unit, onLocations: () -> Unit) {
    val context = LocalContext.current
    val screen = rememberSaveable { mutableStateOf<String?>(null) }
    val deviceDuplicateCount = remember { mutableStateOf<Int?>(null) }
    val duplicateCount = remember { mutableStateOf<Int?>(null) }
    val preferCloud = rememberSaveable { mutableStateOf(false) }
    val revision = remember { mutableIntStateOf(0) }
    val me = (vm.screen.collectAsState().value as? Screen.App)?.me
    val hasFiles = me?.access.grants("files")
    val cloud = hasFiles && preferCloud.value
    FilesManageStorageRefreshOnReturn(revision)
    BackHandler(screen.value != null) { screen.value = null }
    // The bottom padding keeps the pages' action rows clear of the navigation dock.
    val title = when (screen.value) { null -> fc("files_manage_storage"); "device-duplicates" -> fc("files_duplicate_files"); "device-trash" -> fc("trash_title"); else -> "" }
    Column(Modifier.fillMaxSize().padding(bottom = 96.dp)) { FilesToolDialogContent(title, { if (screen.value != null) screen.value = null else onLocations() }) {
        when (screen.value) {
            "device-duplicates" -> DeviceDuplicateFiles(vm, notice, { deviceDuplicateCount.value = it }) {}
            "device-trash" -> DeviceTrashList(vm, notice) {}
            "device-large" -> DeviceFileIndex(vm, notice, fc("files_large_files")) { largeDeviceFiles(it) }
            // The cloud's pages are the clean-up workspace (browsing, largest first, or duplicate sets) and the server trash.
            "cloud-overview", "large", "duplicates" -> StorageWorkspace(vm, "all", { screen.value = null }, { revision.intValue++ }, if (screen.value == "duplicates") "duplicates" else "browse")
            "cloud-trash" -> FamTrash(vm, notice)
            else -> {
                // The account's usage against its quota and the clean-up inventory's scan, read again on each return to the
                // cards and when the chips switch to the cloud.
                val usage = remote(revision.intValue to cloud) { if (cloud) vm.service.requestJson("GET", "/api/storage/usage") else JsonNull }
                val inventory = remote(revision.intValue to cloud) { if (cloud) storageStartRequest(vm, jb("scope" to "files", "mode" to "browse")) else JsonNull }
                // The duplicate card counts the scan's extra copies.
                LaunchedEffect(inventory.value) { if (inventory.value != JsonNull) duplicateCount.value = num(inventory.value, "count").toInt() }
                val phone = remember(revision.intValue) { runCatching { StatFs(context.filesDir.path).let { it.availableBytes to it.totalBytes } }.getOrNull() }
                if (cloud) FilesManageStorageColumn(hasFiles, true, preferCloud, usage, me, phone, context, vm, inventory, screen, duplicateCount, revision, Remote(JsonNull), deviceDuplicateCount)
                else WithDeviceFileAccess(notice) {
                    // Counted off the main thread; until then the card shows its threshold.
                    val deviceLarge = remote(revision.intValue) {
                        largeDeviceFiles(context).let { jb("count" to it.size, "bytes" to it.sumOf { f -> f.entry.size }) }
                    }
                    Column { FilesManageStorageColumn(hasFiles, false, preferCloud, usage, me, phone, context, vm, usage, screen, duplicateCount, revision, if (deviceLarge.loading) Remote(JsonNull) else deviceLarge, deviceDuplicateCount) }
                }
            }
        }
    } }
}

/** Whose storage the cards count, and how full it is: the account against its quota, or the phone. */
@Composable
internal fun FilesManageStorageIdentityCard(cloud: Boolean, identity: Remote, me: Me?, phone: Pair<Long, Long>?, context: Context, vm: AppViewModel) {
    Panel {
        Text(if (cloud) me?.name.orEmpty() else fc("files_on_device"), style = FcType.item)
        val used = if (cloud) num(identity.value, "usageBytes").toLong() to num(identity.value, "quotaBytes").toLong()
            else phone?.let { (free, total) -> total - free to total }
        if (!(cloud && identity.loading)) used?.let { (bytes, total) ->
            Text(fc(context, "storage_usage") + ": " + vm.formatSize(bytes) + (if (total > 0) " / " + vm.formatSize(total) else ""), Modifier.testTag("storage:identity-usage"), color = P.textSecondary, style = FcType.meta)
        }
    }
}

/** The account's files in the cloud, opening the clean-up workspace. */
@Composable
internal fun FilesManageCloudOverviewCard(inventory: Remote, context: Context, vm: AppViewModel, screen: MutableState<String?>) =
    StorageToolRow(fc("storage_browser_title"), if (inventory.loading) fc(context, "files_counting") else vm.formatSize(num(inventory.value, "usageBytes").toLong()), FcIcons.cloud, "storage:cloud-overview") { screen.value = "cloud-overview" }

@Composable
internal fun FilesManageCloudTrashCard(screen: MutableState<String?>) = StorageToolRow(fc("trash_title"), "", FcIcons.trash, "storage:cloud-trash") { screen.value = "cloud-trash" }

/** Why the cloud's figures couldn't be read, and a retry. */
@Composable
internal fun FilesInventoryErrorDetail(inventory: Remote, revision: MutableIntState) = BusyOrError(inventory) { revision.intValue++ }

/** A list of the phone's files found by [load] (a category, the large files), each opened on tap. */
@Composable
internal fun DeviceFileIndex(vm: AppViewModel, notice: (String) -> Unit, title: String, load: suspend (Context) -> List<DevicePhoto>) {
    val context = LocalContext.current
    PageHeading(title)
    WithDeviceFileAccess(notice) {
        val opener = rememberDeviceFileOpener(vm, notice)
        val files = remember { mutableStateOf<List<DevicePhoto>?>(null) }
        LaunchedEffect(title) {
            files.value = runCatching { offMain { load(context) } }
                .getOrElse { if (it is CancellationException) throw it; notice(it.message ?: fc(context, "file_unavailable")); emptyList() }
                .sortedWith(DeviceFileSizeDescComparator<DevicePhoto>())
        }
        val shown = files.value
        if (shown == null || shown.isEmpty()) BusyOrError(Remote(loading = shown == null))
        else {
            val row = DeviceFileIndexContent(shown, vm) { path, entry -> opener(path, entry) }
            LazyColumn(
                Modifier.fillMaxSize().testTag("device:index"),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { items(shown.size) { row.invoke(this, it) } }
        }
    }
}

/** A tool or location row with a title, a detail line, an icon (or a thumbnail) and a tap. */
@Composable
internal fun StorageToolRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    testTag: String,
    thumbnail: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().raisedSurface(RoundedCornerShape(16.dp)).clickable(onClick = onClick).testTag(testTag).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (thumbnail != null) thumbnail() else Icon(icon, null, Modifier.size(24.dp), P.accentOn)
        Column(Modifier.weight(1f)) {
            Text(title, style = FcType.item, maxLines = 2)
            if (subtitle.isNotEmpty()) Text(subtitle, color = P.textSecondary, style = FcType.meta)
        }
    }
}

/** A plain card holding one line: loading, empty, or a duplicate group's heading. */
@Composable
internal fun QuotaCard(text: String) {
    Panel { Text(text, color = P.textSecondary, style = FcType.body) }
}

/** One copy of a duplicate group (or a trash entry): tick it for the trash, tap it to open. */
@Composable
internal fun StorageEntryCard(
    photo: DevicePhoto,
    checked: Boolean,
    toggle: (Boolean) -> Unit,
    enabled: Boolean,
    trashMode: Boolean = false,
    onOpen: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().raisedSurface(RoundedCornerShape(16.dp), checked).clickable(onClick = onOpen).testTag("storage:entry:${photo.path}").padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (trashMode) Checkbox(checked, toggle, Modifier.testTag("storage:check:${photo.path}"), enabled = enabled)
        DeviceFileThumbnail(photo.entry, photo.path, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            Text(photo.entry.name, style = FcType.item, maxLines = 1)
            Text(photo.path.substringBeforeLast('/', "/"), color = P.textSecondary, style = FcType.meta, maxLines = 1)
        }
    }
}

/** The groups of identical files on the phone, and whether some files could not be read. */
internal class DeviceDuplicates(val groups: List<List<DevicePhoto>>, val partial: Boolean)

internal suspend fun scanDeviceDuplicates(context: Context) = deviceDuplicateFiles(context).let { DeviceDuplicates(it.first, it.second) }
internal fun moveToDeviceTrash(context: Context, photo: DevicePhoto) = DeviceTrash.move(context, photo)
internal fun loadDeviceTrash(context: Context) = DeviceTrash.list(context)
internal fun deleteDeviceTrash(context: Context, item: DeviceTrashItem) = deviceTrashAction(true, context, item)
internal fun restoreDeviceTrash(context: Context, item: DeviceTrashItem) = deviceTrashAction(false, context, item)
