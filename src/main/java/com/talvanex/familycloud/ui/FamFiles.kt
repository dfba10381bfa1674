package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * My Files, Family Shared and Documents share this screen. Family opens the "family" space;
 * files and documents both open "home".
 */
@Composable
internal fun FamFiles(
    vm: AppViewModel,
    app: Screen.App,
    destination: Destination,
    notice: (String) -> Unit,
    openDocument: (FileView) -> Unit,
) {
    val space = if (destination == Destination.FAMILY) "family" else "home"
    LaunchedEffect(space) { vm.openSpace(space) }
    // Which view of the files screen shows: the cloud folder, the locations list or a folder of
    // the phone. A cloud space chosen among the locations opens its destination's cloud folder.
    val location = rememberSaveable { mutableStateOf("cloud") }
    when (val at = location.value) {
        "locations" -> { BackHandler { location.value = "cloud" }; FamFilesLocationsContent(vm, location) }
        "device" -> FamFilesDeviceContent(vm, notice, location)
        "device-downloads" -> FamFilesDownloadsContent(vm, notice, location)
        "manage" -> FilesManageStorage(vm, notice) { location.value = "locations" }
        "home", "family", "trash" -> LaunchedEffect(at) {
            location.value = "cloud"
            // The cloud's trash is the Storage page's.
            vm.navigate(when (at) { "family" -> Destination.FAMILY; "trash" -> Destination.STORAGE; else -> Destination.FILES })
        }
        else -> if (at.startsWith("category:")) Column {
            BackHandler { location.value = "locations" }
            DeviceFileIndex(vm, notice, fc("files_category_" + at.removePrefix("category:"))) { loadDeviceFiles(it, at.removePrefix("category:")).first }
        }
        // Until the listing of the chosen space arrives, the previous space is not shown.
        else FamFilesCloudContent(vm, if (app.files.space == space) app else app.copy(files = FilesState(space)), destination, notice, openDocument, location)
    }
}
