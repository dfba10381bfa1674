/*
 * Wraps the operating-system security section in a Panel as a list item. Its arguments pass
 * unchanged to ServerControlOsPanelContent.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class ServerControlOsItem(
	private val os: JsonElement,
	private val context: Context,
	private val action: MutableState<String>,
	private val target: MutableState<String>,
	private val requestId: MutableState<String>,
	private val enabled: Boolean,
	private val error: MutableState<String?>,
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		Panel { ServerControlOsPanelContent(os, context, action, target, requestId, enabled, error).invoke(this) }
	}
}
