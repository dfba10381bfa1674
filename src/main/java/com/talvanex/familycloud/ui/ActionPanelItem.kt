/*
 * Shows a request panel in a lazy list: a text field that edits the shared note state, and a
 * button that submits a media request for item, kind and id. Pressing the button sets busy,
 * launches on the given scope, runs saveMediaRequest through offMain, then reports success or the
 * error through notice. Because busy disables the button until the finally step clears it, a
 * second request cannot start while one is pending.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal class ActionPanelItem(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val item: JsonElement,
    private val kind: String,
    private val id: String,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item1: LazyItemScope) {
        Panel(Modifier.padding(horizontal = 22.dp)) {
            OutlinedTextField(
                note.value,
                // The note is capped at 1000 characters.
                { note.value = it.take(1000) },
                Modifier.fillMaxWidth(),
                label = { Text(fc("request_note")) }
            )
            Button(
                {
                    // busy is set before launching, so the button is disabled on the next
                    // recomposition even before the coroutine runs.
                    busy.value = true
                    scope.launch {
                        try {
                            offMain { saveMediaRequest(item, vm, id, kind, note) }
                            notice(fc(context, "request_sent"))
                        } catch (error: Exception) {
                            // An exception with a null message falls back to the network error
                            // text.
                            notice(error.message ?: fc(context, "network_error"))
                        } finally {
                            // Cleared in finally, so the button is enabled again after both
                            // success and any caught exception.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value
            ) { Text(fc("request_button")) }
        }
    }
}
