/*
 * Renders the server control buttons and wires each to its effect. Check creates a fresh random
 * request id and hands it with the "check"/"server" pair to serverControlSubmit, along with the
 * shared busy, error and revision state. Refresh only increments the shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class ServerControlFlowRowContent(
	private val action: MutableState<String>,
	private val target: MutableState<String>,
	private val requestId: MutableState<String>,
	private val scope: kotlinx.coroutines.CoroutineScope,
	private val vm: AppViewModel,
	private val enabled: Boolean,
	private val busy: MutableState<Boolean>,
	private val error: MutableState<String?>,
	private val revision: MutableIntState,
) {
	@Composable
	operator fun invoke(flowRowScope: FlowRowScope) {
		// The click lambda is rebuilt only when one of these five keys changes. A new UUID is
		// drawn inside it, so each press sends a distinct request id.
		val onClick = remember(action, target, requestId, scope, vm) { {
			val id = UUID.randomUUID().toString()
			serverControlSubmit(scope, action, target, requestId, busy, error, vm, revision, "check", "server", id)
		} }
		Button(onClick, Modifier.testTag("control:check"), enabled = enabled, content = { with(ControlCheckLabel) { invoke() } })
		// The lambda is remembered once with no keys. It reads the revision at click time, so a
		// value of 3 becomes 4 on each press.
		TextButton(remember {{ setRevision(revision, revisionOf(revision) + 1) }}, Modifier.testTag("control:refresh"), content = { with(ControlRefreshLabel) { invoke() } })
	}
}
