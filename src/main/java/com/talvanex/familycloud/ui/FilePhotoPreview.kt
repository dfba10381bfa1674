/*
 * Shows an image full-screen on black with a title bar, a spinner and a retry prompt, and supplies
 * a callback that chooses how a device file is opened. rememberDeviceFileOpener keeps the chosen
 * image path in saveable state. Setting that path opens a dialog that resolves it through
 * DeviceStorage and hands the file to FilePhotoPreview. Clearing the path, from back, close or
 * dismiss, removes the dialog. FilePhotoPreview copies ZoomablePhoto's loading and failure reports
 * into its own state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvanex.familycloud.core.CloudFileType
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.DeviceStorage

@Composable
fun FilePhotoPreview(vm: AppViewModel, name: String, source: Any, close: () -> Unit) {
    // Keyed on source, so zoom resets when another image is shown. The Saver keeps it across
    // configuration changes.
    val state = rememberSaveable(source, saver = PhotoZoomState.Saver) { PhotoZoomState() }
    // Starts true, so the spinner shows until ZoomablePhoto first reports.
    val loading = remember(source) { mutableStateOf(true) }
    val failed = remember(source) { mutableStateOf(false) }
    val retry = remember(source) { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()
            .navigationBarsPadding().testTag("file:photo-preview")
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = close, Modifier.testTag("file:preview-back")) {
                Icon(Icons.Default.Close, fc("cancel"), tint = Color.White)
            }
            Text(name, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The source's string form serves as the item id, so each source gets its own
            // identity.
            val item = jb("id" to source.toString(), "name" to name)
            // The callback receives the loading and failed flags together and stores both, which
            // drives the spinner and the error overlay below.
            ZoomablePhoto(vm, item, state, {}, {}, retry.intValue, { l, f ->
                loading.value = l
                failed.value = f
            }, source)
            // Both overlays draw centered over the photo and are checked separately, so both
            // appear if both flags are true.
            if (loading.value) CircularProgressIndicator()
            if (failed.value) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(fc("storage_image_failed"), color = Color.White)
                    // Bumping the counter makes ZoomablePhoto load the image again
                    TextButton(onClick = { retry.intValue++ }) { Text(fc("retry")) }
                }
            }
        }
    }
}

// Images open in an in-app preview dialog; other files are handed to an external app.
@Composable
fun rememberDeviceFileOpener(vm: AppViewModel, notice: (String) -> Unit): (String, FileEntry) -> Unit {
    val context = LocalContext.current
    val photoPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved only while a path is set and remembered per path. A failing lookup becomes null,
    // which shows the unavailable message instead.
    val photoFile = photoPath.value?.let { p -> remember(p) { runCatching { DeviceStorage.file(context, p) }.getOrNull() } }
    // Platform default width is off and system windows are not fitted, so the preview can fill the
    // screen.
    if (photoPath.value != null) Dialog(
        onDismissRequest = { photoPath.value = null },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        if (photoFile != null) FilePhotoPreview(vm, photoFile.name, photoFile) { photoPath.value = null } else Column {
            Text(fc("file_unavailable")); TextButton({ photoPath.value = null }) { Text(fc("cancel")) }
        }
    }
    return { path, entry ->
        when {
            // Checked before the image test, so a name matching both is blocked rather than
            // previewed.
            CloudFileType.executable(entry.name) -> notice(fc(context, "file_blocked_open"))
            CloudFileType.mime(entry.name).startsWith("image/") -> photoPath.value = path
            else -> runCatching { openDeviceFile(context, path, entry.name) }.onFailure {
                notice(fc(context, "file_no_app"))
            }
        }
    }
}
