/*
 * Builds a Compose screen that lets the user pick several audio documents, reads them into
 * AudioImportFile entries and passes them to the view model as one titled batch. FamAudioImport
 * owns the state. The picked URIs, the title and the batch id survive recreation through
 * rememberSaveable, while the loaded files, the reading flag and the error live in plain remember
 * state and are rebuilt when the effect re-reads the saved URIs. A picker result replaces the
 * URIs, which restarts the LaunchedEffect that loads the files and fills a default title. The list
 * then shows a header, one row per file and an import footer.
 */
package com.talvanex.familycloud.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

@Composable
fun FamAudioImport(
    model: AppViewModel,
    kind: String,
    notice: (String) -> Unit,
    done: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as strings so the saveable state can restore the selection after recreation. Restoring
    // it relaunches the read below.
    var uris by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var title by rememberSaveable { mutableStateOf("") }
    // Regenerated on every non-empty selection, so each newly picked set of files gets its own
    // batch id.
    var batchId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var files by remember { mutableStateOf(emptyList<AudioImportFile>()) }
    var picking by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { selected ->
        if (selected.isNotEmpty()) {
            uris = selected.map(Uri::toString)
            batchId = UUID.randomUUID().toString()
            error = null
        }
    }

    // Re-read the picked files whenever the selection changes.
    LaunchedEffect(uris) {
        // On first entry with no selection nothing is read, so files stays empty and only the
        // actions and pick button show.
        if (uris.isEmpty()) return@LaunchedEffect
        reading = true
        error = null
        try {
            // The whole selection is read in one call with the screen's context. Any exception
            // lands in the catch below.
            val loaded = offMain {
                uris.toTypedArray()
                    .let { values ->
                        AudioImportFiles.read(values.toList(), context)
                    }
            }
            files = loaded
            // Only a blank title is filled, so a title the user typed survives a new selection.
            // For a single file named "Chapter1.mp3" the title becomes "Chapter1", and a name
            // without a dot is used whole. Several files get the localized default for music or
            // books.
            if (title.isBlank()) {
                title = if (loaded.size == 1) loaded.first().name.substringBeforeLast('.')
                    else fc(context, if (kind == "music") "audio_album_default" else "audio_book_default")
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown instead of being treated as a failure. When the selection
            // changes mid-read, the old effect is cancelled without clearing files or setting an
            // error.
            throw e
        } catch (e: Exception) {
            files = emptyList()
            // Falls back to a localized message when the exception carries none.
            error = e.message ?: fc(context, "file_unavailable")
        } finally {
            // Runs on success, failure and cancellation alike. A restarted effect sets the flag
            // again at its start.
            reading = false
        }
    }

    // The system back action closes the screen unless picking is set.
    BackHandler(enabled = !picking) { done() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            ImportActions(done, kind, picking)
        }

        item {
            ImportPickButton(launcher, picking)
        }

        // Files are not cleared before a re-read, so during a re-read the progress row shows above
        // the previous file list.
        if (reading) item {
            ImportProgress()
        }

        error?.let { message ->
            item {
                ImportError(message)
            }
        }

        if (files.isNotEmpty()) {
            item {
                ImportHeader(title, kind, files, model) { title = it }
            }

            items(
                items = files,
                key = { it.uri.toString() }
            ) { file ->
                ImportFileRow(file, model)
            }

            item {
                ImportFooter(
                    scope, model, kind, batchId, title, files, context,
                    notice, done, picking
                )
            }
        }
    }
}
@Composable
private fun ImportActions(done: () -> Unit, kind: String, picking: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = LocalStrings.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material3.IconButton(onClick = {
            scope.launch {
                // Waits for the next frame before closing, so done runs in a coroutine after a
                // frame rather than directly inside the click callback.
                androidx.compose.runtime.withFrameNanos {}
                done()
            }
        }, enabled = !picking) {
            androidx.compose.material3.Icon(
                imageVector = FamCloudIcons.Back,
                contentDescription = s.text("back")
            )
        }
        androidx.compose.material3.Text(fc(context, "import"),
            style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
    }
}

@Composable
private fun ImportPickButton(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, List<android.net.Uri>>,
    picking: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Button(onClick = {
        scope.launch {
            withFrameNanos {}
            // The MIME filter limits the document picker to audio types.
            launcher.launch(arrayOf("audio/*"))
        }
    }, enabled = !picking, modifier = Modifier.fillMaxWidth()) {
        Icon(FamCloudIcons.Audio, null)
        Spacer(Modifier.width(8.dp))
        Text(pc(context, "files"))
    }
}

@Composable
private fun ImportProgress() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
        Text(pc(LocalContext.current, "loading_file"),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ImportError(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun ImportHeader(
    title: String,
    kind: String,
    files: List<AudioImportFile>,
    model: AppViewModel,
    onTitleChange: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = LocalStrings.current
    OutlinedTextField(title, { onTitleChange(it) }, singleLine = true,
        label = { Text(pc(context, "import_collection")) }, modifier = Modifier.fillMaxWidth())
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip writes its kind into model.importKind and shows as selected while it matches.
        // The key joins the kind and its number, for example "series-1".
        items(listOf("series" to 1, "music" to 1), key = { "${it.first}-${it.second}" }) { (sharedKind, collectionId) ->
            FilterChip(model.importKind == sharedKind, { model.importKind = sharedKind },
                { Text(if (sharedKind == "music") pc(context, "album") else pc(context, "series")) })
        }
    }
    // With kind "series" and importKind "music", the box shows checked and is disabled, because
    // the preference is forced true for music.
    val autoFetch = model.autoFetchPreference(kind)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(autoFetch, { automatic ->
            scope.launch {
                withFrameNanos {}
                model.importAutoFetch = automatic
            }
        }, enabled = kind != "music" && model.importKind != "music")
        Text(pc(context, "auto_search_text"),
            style = MaterialTheme.typography.bodyMedium)
    }
    Text(
        s.text("files_count").replace("{count}", files.size.toString()).replace("{duration}", friendlyDuration(files.sumOf { it.durationMs })),
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun ImportFileRow(file: AudioImportFile, model: AppViewModel) {
    ListItem(
        headlineContent = { Text(file.name, maxLines = 2) },
        supportingContent = { Text(friendlyDuration(file.durationMs)) },
        leadingContent = { Icon(FamCloudIcons.MediaType("audio"), null) }
    )
}

@Composable
private fun ImportFooter(
    scope: CoroutineScope,
    model: AppViewModel,
    kind: String,
    batchId: String,
    title: String,
    files: List<AudioImportFile>,
    context: android.content.Context,
    notice: (String) -> Unit,
    done: () -> Unit,
    picking: Boolean
) {
    val s = LocalStrings.current
    // The notice text is built during composition from the current file count and title. The click
    // therefore reports the values shown on screen.
    val imported = s.text("audio_imported")
        .replace("{count}", files.size.toString())
        .replace("{title}", title)
    Button(onClick = {
        scope.launch {
            withFrameNanos {}
            // Passes the same auto-fetch value the header checkbox displays. notice and done
            // follow in the same coroutine, so they run only after importAudio returns.
            model.importAudio(kind, batchId, title, files, model.autoFetchPreference(kind))
            notice(imported)
            done()
        }
    }, enabled = files.isNotEmpty() && !picking, modifier = Modifier.fillMaxWidth()) {
        Text(pc(context, "import"))
    }
}

// What the header's checkbox shows: music always auto-fetches, otherwise the user's choice.
private fun AppViewModel.autoFetchPreference(kind: String) = importAutoFetch || kind == "music" || importKind == "music"
