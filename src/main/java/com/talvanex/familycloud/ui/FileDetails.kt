package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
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
    // error are not keyed and carry over.
    var revision by remember { mutableIntStateOf(0) }; var data by remember(space, path) { mutableStateOf<JsonElement>(JsonNull) }
    var error by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(true) }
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
            data = withContext(Dispatchers.IO) { fileDetailsLoad(vm, space, path) }
            // Keep polling while the size is still being measured
            while (str(data, "state") in listOf("queued", "measuring")) { delay(350); data = withContext(Dispatchers.IO) { fileDetailsRefresh(vm, data) } }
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
                // These lambdas read data when they are called, so they see the latest polled
                // value rather than the value at composition.
                if (measuring) item { fileDetailsProgress(scope, { data }, vm, { error = it }) }
                if (str(data, "state") in listOf("partial", "cancelled", "failed")) item { fileDetailsRetry({ data }) }
                if (str(data, "kind") == "folder") item { fileDetailsFolder({ data }, vm) }
                item { fileDetailsInfo(space, path, data) }
                if (!measuring && str(data, "kind") == "folder") item { fileDetailsNote { revision++ } }
            }
            // An error can show below stale data, and retrying bumps revision.
            error?.let { message -> item { fileDetailsError(message) { revision++ } } }
        }
    }
}

@Composable
private fun DetailFact(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, style = FcType.meta, color = P.textSecondary)
        Text(value, style = FcType.body)
    }
}
