package com.talvanex.familycloud.ui

import android.content.Context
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
import androidx.compose.material3.IconButton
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull

/**
 * Manage storage for the phone: its large files, its duplicate files and its trash, each a card
 * that opens its own page ([screen] holds which). Back returns to the cards, then to the locations.
 */
@Composable
internal fun FilesManageStorage(vm: AppViewModel, notice: (String) -> Unit, onLocations: () -> Unit) {
    val context = LocalContext.current
    val screen = rememberSaveable { mutableStateOf<String?>(null) }
    val deviceDuplicateCount = remember { mutableStateOf<Int?>(null) }
    BackHandler(screen.value != null) { screen.value = null }
    // The bottom padding keeps the pages' action rows clear of the navigation dock.
    Column(Modifier.fillMaxSize().padding(bottom = 96.dp)) {
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ if (screen.value != null) screen.value = null else onLocations() }, Modifier.testTag("storage:back")) { Icon(FcIcons.back, fc("back")) }
        }
        when (screen.value) {
            "device-duplicates" -> { PageHeading(fc("files_duplicate_files")); DeviceDuplicateFiles(vm, notice, { deviceDuplicateCount.value = it }) {} }
            "device-trash" -> { PageHeading(fc("trash_title")); DeviceTrashList(vm, notice) {} }
            "device-large" -> DeviceFileIndex(vm, notice, fc("files_large_files")) { largeDeviceFiles(it) }
            else -> {
                PageHeading(fc("files_manage_storage"))
                WithDeviceFileAccess(notice) {
                    // Counted off the main thread; until then the card shows its threshold.
                    val deviceLarge = remote(Unit) {
                        largeDeviceFiles(context).let { jb("count" to it.size, "bytes" to it.sumOf { f -> f.entry.size }) }
                    }
                    LazyColumn(
                        Modifier.fillMaxSize().testTag("files:manage-list"),
                        contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 16.dp + LocalBottomChromeInset.current),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        item { FilesManageDeviceLargeFilesCard(if (deviceLarge.loading) Remote(JsonNull) else deviceLarge, context, vm, screen) }
                        item { FilesManageDeviceDuplicatesCard(screen, deviceDuplicateCount, context) }
                        item { FilesManageDeviceTrashCard(screen) }
                    }
                }
            }
        }
    }
}

/** A list of the phone's files found by [load] (a category, the large files), each opened on tap. */
@Composable
internal fun DeviceFileIndex(vm: AppViewModel, notice: (String) -> Unit, title: String, load: suspend (Context) -> List<DevicePhoto>) {
    val context = LocalContext.current
    PageHeading(title)
    WithDeviceFileAccess(notice) {
        val opener = rememberDeviceFileOpener(vm, notice)
        val files = remember { mutableStateOf<List<DevicePhoto>?>(null) }
        LaunchedEffect(title) {
            files.value = runCatching { withContext(Dispatchers.IO) { load(context) } }
                .getOrElse { notice(it.message ?: fc(context, "file_unavailable")); emptyList() }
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
