package com.talvanex.familycloud.ui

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
    // Which view of the files screen shows; the cloud folder is the one built here.
    val location = rememberSaveable { mutableStateOf("cloud") }
    // Until the listing of the chosen space arrives, the previous space is not shown.
    FamFilesCloudContent(vm, if (app.files.space == space) app else app.copy(files = FilesState(space)), destination, notice, openDocument, location)
}
