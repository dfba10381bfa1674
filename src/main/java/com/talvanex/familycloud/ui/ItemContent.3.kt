/*
 * Renders one lazy-list entry by casting it to PhotoMatchGroup and drawing it inside a Panel
 * through DuplicateGroupContent. All shared state and callbacks pass through unchanged.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.files.DevicePhoto
import kotlinx.serialization.json.JsonElement

class ItemContent(
    private val items: List<Any>,
    private val context: Context,
    private val vm: AppViewModel,
    private val running: Boolean,
    private val notice: (String) -> Unit,
    private val deleteDevice: MutableState<DevicePhoto?>,
    private val openCloud: MutableState<JsonElement?>,
    private val deleteCloud: MutableState<JsonElement?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a PhotoMatchGroup, or the cast throws ClassCastException.
        val group = items[index] as PhotoMatchGroup
        Panel {
            DuplicateGroupContent(
                context = context,
                group = group,
                vm = vm,
                running = running,
                notice = notice,
                deleteDevice = deleteDevice,
                openCloud = openCloud,
                deleteCloud = deleteCloud
            ).invoke(this)
        }
    }
}
