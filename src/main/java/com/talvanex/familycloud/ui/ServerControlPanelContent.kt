/*
 * Renders one control job's status, target and message. A progress bar and a reconnect note appear
 * only while this job is the running one.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.serialization.json.JsonElement

internal class ServerControlPanelContent(
	private val j: JsonElement,
	private val running: JsonElement,
) {
	@Composable
	operator fun invoke(columnScope: ColumnScope) {
		// When j equals running, the job shows as running whatever its state. Otherwise
		// "succeeded" and "interrupted" map to their own labels, and any other or absent state
		// shows as failed.
		Text(fc(if (j == running) "control_running" else when (str(j, "state")) { "succeeded" -> "control_succeeded"; "interrupted" -> "control_interrupted"; else -> "control_failed" }), style = FcType.item)
		Text(fc(targetKey(str(j, "target"))), style = FcType.body)
		Text(str(j, "message"), Modifier.testTag("control:result"), style = FcType.body)
		if (j == running) {
			LinearProgressIndicator(Modifier.fillMaxWidth())
			Text(fc("control_reconnect"), style = FcType.meta)
		}
	}
}
