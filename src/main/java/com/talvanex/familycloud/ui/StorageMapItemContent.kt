/*
 * Renders one storage map entry by passing sel and the inherited colour to nodeColor, then handing
 * the result to MapDetail with a drill-in action. That action writes both shared states together:
 * it appends the entry's id to the path and clears the selection.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement

private class StorageMapItemContent(
    private val vm: AppViewModel,
    private val sel: JsonElement,
    private val node: JsonElement,
    private val root: JsonElement,
    private val inherited: Ref.ObjectRef<Color>,
    private val pathDelegate: MutableState<List<String>>,
    private val selectedDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val col = nodeColor(sel, inherited.element)
        // An entry that is the current node itself never counts as having children, even when its
        // children list is non-empty.
        val hasKids = sel != node && rows(sel, "children").isNotEmpty()
        // Opening a child appends its id to the path and clears the selection.
        val drillInto = remember(pathDelegate, sel, selectedDelegate) {
            {
                pathDelegate.value = pathDelegate.value + str(sel, "id")
                selectedDelegate.value = null
            }
        }
        MapDetail(vm, sel, node, root, col, hasKids, drillInto)
    }
}
