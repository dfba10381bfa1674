/*
 * Lays out the server control buttons as a list item. The caller's state holders and the enabled
 * flag go unchanged into a FlowRow, which ServerControlFlowRowContent fills.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class ServerControlFlowRowItem(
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
	operator fun invoke(itemScope: LazyItemScope) {
		// The 8 dp spacing sits between buttons on each row. The FlowRow wraps the buttons to a
		// new line when they do not fit the width.
		FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = { ServerControlFlowRowContent(action, target, requestId, scope, vm, enabled, busy, error, revision).invoke(this) })
	}
}
