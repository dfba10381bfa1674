/*
 * Draws one lazy-list row for a service entry. It casts the item at the given index to a
 * JsonElement, reads its "name" field as the title, and places a ServerChanges block inside a
 * Panel. The action, target, requestId and error state holders, along with the context, enabled
 * flag and UriHandler, are passed through unchanged, so ServerChanges works on the same state
 * objects the caller created.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.serialization.json.JsonElement

class PanelItemContent(
    private val items: List<*>,
    private val context: Context,
    private val action: MutableState<String>,
    private val target: MutableState<String>,
    private val requestId: MutableState<String>,
    private val enabled: Boolean,
    private val error: MutableState<String>,
    private val uri: UriHandler
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every list element must be a JsonElement, or this cast throws ClassCastException.
        val service = items.get(index) as JsonElement
        val name = service.str("name")
        Panel {
            ServerChanges(
                title = name,
                service = service,
                context = context,
                action = action,
                target = target,
                requestId = requestId,
                enabled = enabled,
                error = error,
                uri = uri
            )
        }
    }
}
