package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.ui.Alignment
import androidx.compose.runtime.MutableState
import androidx.compose.material3.TextButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Composable
fun FileAction(
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // One shape is shared by the shadow, clip and border so their edges line up.
    val shape = RoundedCornerShape(13.dp)
    IconButton(
        onClick = onClick,
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = P.accentOn,
            disabledContentColor = P.muted
        ),
        modifier = modifier
            .padding(4.dp)
            .size(40.dp)
            .shadow(if (enabled) 3.dp else 0.dp, shape)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(P.panel2, P.panel)))
            .border(1.dp, if (enabled) P.accentOn.copy(alpha = .25f) else P.muted.copy(alpha = .12f), shape),
    ) { content() }
}

@Composable
fun FileDetails(vm: AppViewModel, space: String, path: String, close: () -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // data is keyed on space and path, so opening another file resets it to JsonNull. revision and
    // error are not keyed and carry over. The state objects themselves go to the item classes
    // below, which read and write them.
    val revisionState = remember { mutableIntStateOf(0) }; var revision by revisionState
    val dataState = remember(space, path) { mutableStateOf<JsonElement?>(JsonNull) }; var data by dataState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState; var busy by remember { mutableStateOf(true) }
    // Must match the states the polling loop waits on, or the progress item and the refresh note
    // fall out of step with polling.
    val measuring = str(data, "state") in listOf("queued", "measuring")
    // Keyed on revision so that incrementing it reloads the same file. Changing space or path
    // cancels any poll still running.
    LaunchedEffect(space, path, revision) {
        busy = true; error = null
        // Rethrowing CancellationException lets a closed sheet or a new space/path stop the load
        // and polling without showing an error. Any other failure ends polling, and its message
        // (or the network_error text) goes to error.
        try {
            data = offMain { fileDetailsLoad(vm, space, path) }
            // Keep polling while the size is still being measured
            while (str(data, "state") in listOf("queued", "measuring")) { delay(350); data = offMain { fileDetailsRefresh(vm, data) } }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: fc(context, "network_error") } finally { busy = false }
    }
    ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = P.panel) {
        LazyColumn(Modifier.fillMaxWidth().testTag("files:details"), contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            item { fileDetailsHeader(close) }
            // The placeholder shows only before the first load. A reload keeps the previous data
            // on screen.
            if (data == JsonNull && busy) item { fileDetailsPlaceholder() }
            if (data != JsonNull) {
                item { fileDetailsBody(vm, context, data) }
                // These items read the state (and the folder line its lambda) when they compose, so
                // they see the latest polled value rather than the value at this composition.
                if (measuring) item { FileDetailsActions(scope, dataState, vm, errorState) }
                if (str(data, "state") in listOf("partial", "cancelled", "failed")) item { FileDetailsPartialNote(dataState) }
                if (str(data, "kind") == "folder") item { fileDetailsFolder({ data }, vm) }
                item { with(FileDetailsSelectionContent(space, path, dataState)) { invoke() } }
                if (!measuring && str(data, "kind") == "folder") item { with(FileDetailsRetryContent(revisionState)) { invoke() } }
            }
            // An error can show below stale data, and retrying bumps revision.
            error?.let { message -> item { with(FileDetailsMessageContent(message, revisionState)) { invoke() } } }
        }
    }
}

@Composable
internal fun DetailFact(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, style = FcType.meta, color = P.textSecondary)
        Text(value, style = FcType.body)
    }
}

// The item's details: GET /api/files/details?space=&path=. A folder's size is measured on the server; until it is, "state" is "queued" or
// "measuring", and the sheet asks again for the same item.
internal fun fileDetailsLoad(vm: AppViewModel, space: String, path: String): JsonElement =
    vm.service.requestJson("GET", "/api/files/details?space=${enc(space)}&path=${enc(path)}")

// Asks again for the item the last answer named.
internal fun fileDetailsRefresh(vm: AppViewModel, data: JsonElement?): JsonElement = fileDetailsLoad(vm, str(data, "space"), str(data, "path"))

internal fun loadFileDetails(vm: AppViewModel, data: MutableState<JsonElement?>): JsonElement = fileDetailsRefresh(vm, data.value)

@Composable
private fun fileDetailsHeader(close: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(fc("file_details"), Modifier.weight(1f), style = FcType.title)
        TextButton(close, Modifier.testTag("files:details-close")) { Text(fc("close")) }
    }
}

@Composable
private fun fileDetailsPlaceholder() = LinearProgressIndicator(Modifier.fillMaxWidth())

// The name, and the size: a file's own, a folder's once it is measured.
@Composable
private fun fileDetailsBody(vm: AppViewModel, context: Context, data: JsonElement?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(str(data, "name"), style = FcType.title)
        val measured = str(data, "kind") != "folder" || num(data, "measuredAt") > 0
        Text(
            if (measured) vm.formatSize(num(data, "size").toLong()) else fc(context, "files_counting"),
            Modifier.testTag("files:details-size"), color = P.textSecondary, style = FcType.body,
        )
    }
}

// What a measured folder holds: its files and folders, counted all the way down.
@Composable
private fun fileDetailsFolder(data: () -> JsonElement?, vm: AppViewModel) {
    if (num(data(), "measuredAt") <= 0) return
    Text(
        fc("file_details_counts").fill("files" to num(data(), "files").toLong(), "folders" to num(data(), "folders").toLong()),
        Modifier.testTag("files:details-counts"), style = FcType.meta,
    )
}
