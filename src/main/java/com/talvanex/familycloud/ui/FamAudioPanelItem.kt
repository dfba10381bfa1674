/*
 * Renders one lazy list row by looking up the JSON element at the given index and showing
 * FamAudioPanelContent for it inside a Panel, passing on the shared coroutine scope, AppViewModel,
 * context and notice callback.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class FamAudioPanelItem(
    private val items: List<JsonElement>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val context: Context,
    private val notice: (String) -> Unit
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        Panel { FamAudioPanelContent(item, scope, vm, context, notice) }
    }
}
