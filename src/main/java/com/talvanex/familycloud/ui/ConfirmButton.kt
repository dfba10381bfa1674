/*
 * Renders the confirm button of a server-control dialog. A click passes the shared action, target,
 * request id, busy, error and revision state, along with the coroutine scope and view model, to
 * serverControlSubmit. The button is disabled while busy holds true. Its label picks one of two fc
 * keys depending on whether the pending action is "check".
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import kotlinx.coroutines.CoroutineScope

internal class ConfirmButton(
    private val action: MutableState<String>,
    private val target: MutableState<String>,
    private val requestId: MutableState<String>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val revision: MutableIntState,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = remember(action, target, requestId, scope, vm) {
                {
                    serverControlSubmit(
                        scope,
                        action,
                        target,
                        requestId,
                        busy,
                        error,
                        vm,
                        revision,
                    )
                }
            },
            modifier = Modifier.testTag("control:confirm"),
            enabled = !busy.value,
        ) {
            Text(
                fc(
                    if (action.value == "check") {
                        "control_check"
                    } else {
                        "control_apply"
                    },
                ),
            )
        }
    }
}
