/*
 * Wraps one control job's ServerControlPanelContent in a Panel as a list item. It passes along the
 * running job for comparison.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class ServerControlRunningItem(
	private val j: JsonElement,
	private val running: JsonElement,
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		Panel { ServerControlPanelContent(j, running).invoke(this) }
	}
}
