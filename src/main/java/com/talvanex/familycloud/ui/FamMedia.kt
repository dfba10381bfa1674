package com.talvanex.familycloud.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement

// Composable that offers saving a music album, with its permission request and progress text.
@Composable
fun SaveMusicAlbum(model: AppViewModel, element: JsonElement) {
    val context = LocalContext.current
    // No entry for this id means no save has started, so no status line is shown.
    val progress = model.albumSaves.collectAsState().value[str(element, "id")]
    val running = progress?.running == true
    // A save that has stopped with fewer tracks saved than the total counts as partial, e.g. 7 of
    // 10, which relabels the button "retry" and colours the status as danger.
    val partial = progress != null && !progress.running && progress.saved < progress.total
    val id = str(element, "id")
    // Keyed on the album id so a denial shown for one album is cleared when another album is shown
    // here.
    var permissionDenied by remember(id) { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        if (granted) model.saveMusicAlbum(element)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The button is disabled while a save runs, so taps cannot start a second save of the same
        // album.
        OutlinedButton(onClick = {
            // Before Android 10 writing to shared storage needs the legacy storage permission.
            val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            if (needsPermission) permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else { permissionDenied = false; model.saveMusicAlbum(element) }
        }, modifier = Modifier.fillMaxWidth().testTag("music:save-album"), enabled = !running) {
            Text(fc(if (partial) "retry" else "music_save_album"))
        }
        val status = when {
            // A denied permission outranks every progress state, so its message replaces even a
            // running or finished status.
            permissionDenied -> fc("music_album_save_permission")
            progress == null -> null
            progress.running -> stringResource(R.string.fa_music_saving_album, progress.saved, progress.total)
            partial -> stringResource(R.string.fa_music_album_save_partial, progress.saved, progress.total)
            else -> fc("music_album_saved")
        }
        // The polite live region lets screen readers announce each progress change without
        // interrupting.
        if (status != null) Text(status, color = if (partial || permissionDenied) P.danger else P.textSecondary, style = FcType.meta, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
}
