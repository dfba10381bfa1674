/*
 * Shows the confirmation text for a pending server action: a title from the target's key, then a
 * message key chosen first by the action and then by the target.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmText(
    private val target: MutableState<String>,
    private val action: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(fc(targetKey(target.value)), style = FcType.title)
        Text(
            fc(
                when {
                    action.value == "check" -> "control_check"
                    action.value == "reboot" -> "control_confirm_reboot"
                    action.value == "restart" -> "control_confirm_restart"
                    target.value == "os" -> "control_confirm_os"
                    target.value == "immich-server" -> "control_confirm_immich"
                    else -> "control_confirm_update"
                },
            ),
        )
    }
}
