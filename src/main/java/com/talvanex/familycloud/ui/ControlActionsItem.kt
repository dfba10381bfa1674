/*
 * Renders a panel with two outlined buttons that share one enabled flag. Each button calls
 * serverControlReview on the action state and hands it the same target, request-id and error
 * states. Only the fixed action and target strings differ: "restart" with "famapp", or "reboot"
 * with "server".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyItemScope.controlActionsItem(
  action: MutableState<String>,
  target: MutableState<String>,
  requestId: MutableState<String>,
  enabled: Boolean,
  error: MutableState<String?>,
) {
  Panel {
    Text(fc("control_target_server"), style = FcType.title)
    // The test tag repeats the action and target passed in onClick, so a UI test can find each
    // button; the reboot tag leaves out its target.
    OutlinedButton(
      enabled = enabled,
      onClick = { action.serverControlReview(target, requestId, error, "restart", "famapp") },
      modifier = Modifier.testTag("control:restart:famapp"),
    ) {
      Text(fc("control_restart_famapp"))
    }
    OutlinedButton(
      enabled = enabled,
      onClick = { action.serverControlReview(target, requestId, error, "reboot", "server") },
      modifier = Modifier.testTag("control:reboot"),
    ) {
      Text(fc("control_reboot_server"))
    }
  }
}
