/*
 * Draws the loading state of a file-details list item: a full-width indeterminate progress bar
 * above a row with a status label and a refresh button. Refresh writes a freshly loaded result
 * into the shared data state, or a message into the shared error state if loading throws.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

@Composable
internal fun LazyItemScope.FileDetailsActions(scope: CoroutineScope, data: MutableState<JsonElement?>, vm: AppViewModel, error: MutableState<String?>) {
    // Read here during composition, because the click handler runs outside composition where
    // LocalContext cannot be read, so fc gets this context.
    val context = LocalContext.current
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(
            Modifier,
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all width the button leaves, keeping the button at the
            // row's end.
            Text(fc("file_measuring"), Modifier.weight(1f))
            // Reloads the details off the main thread; a failure is shown as the error message
            TextButton({ scope.launch { try { data.value = offMain { loadFileDetails(vm, data) } } catch (e: Exception) { error.value = e.message ?: fc(context, "network_error") } } }, Modifier) { Text(fc("refresh")) }
        }
    }
}
