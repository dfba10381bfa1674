/*
 * Adapts HomeRecent into a lazy-list item: RecentItem builds a FamHomeRecentItem and invokes it
 * with its receiver scope. All seven constructor values reach HomeRecent unchanged and in
 * constructor order. Adding a parameter therefore means updating the class, the extension function
 * and the call together.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement

internal class FamHomeRecentItem(
    private val vm: AppViewModel,
    private val me: Me,
    private val style: FamStyle,
    private val preview: Boolean,
    private val detail: (String, JsonElement) -> Unit,
    private val fullPlayer: () -> Unit,
    private val notice: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeRecent(vm, me, style, preview, detail, fullPlayer, notice)
    }
}

@Composable internal fun LazyItemScope.RecentItem(vm: AppViewModel, me: Me, style: FamStyle, preview: Boolean, detail: (String, JsonElement) -> Unit, fullPlayer: () -> Unit, notice: (String) -> Unit) =
    FamHomeRecentItem(vm, me, style, preview, detail, fullPlayer, notice)(this)
