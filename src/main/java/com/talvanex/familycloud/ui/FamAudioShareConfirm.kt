/*
 * Renders a button that shares the selected audio item with the server. A click sets shareBusy,
 * launches a coroutine on Dispatchers.Main.immediate and sends a POST wrapped in offMain. On
 * success it clears sharing and shows a notice; on failure it stores the exception message in
 * shareError.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Confirm button that shares the selected audio item with the entered request id.
 */
internal class FamAudioShareConfirm(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val kind: String,
    private val selectedId: MutableState<String>,
    private val detail: Remote,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val shareBusy: MutableState<Boolean>,
    private val shareRequest: MutableState<String>,
    private val sharing: MutableState<Boolean>,
    private val shareError: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                shareBusy.value = true
                scope.launch(Dispatchers.Main.immediate) {
                    try {
                        offMain {
                            // Reads selectedId, shareRequest and the title from detail when the
                            // button is clicked, not at composition.
                            vm.service.requestJson(
                                "POST",
                                "/api/audio/$kind/items/${selectedId.value}/share",
                                jb("requestId" to shareRequest.value, "title" to detail.value.str("title")),
                            )
                        }
                        sharing.value = false
                        notice(fc(context, "audio_shared"))
                    } catch (e: Exception) {
                        // Only Exception subclasses are caught; a null message is stored as null.
                        shareError.value = e.message
                    } finally {
                        // Runs on success and failure alike, so the button, which is disabled
                        // while busy, re-enables in either case.
                        shareBusy.value = false
                    }
                }
            },
            modifier = Modifier.testTag("audio:share-confirm"),
            enabled = !shareBusy.value,
        ) { Text(fc("share")) }
    }
}
